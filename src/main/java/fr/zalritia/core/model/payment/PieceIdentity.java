/*
 * Holds the file path of an identity document picture and converts it to and from JSON under the
 * single key piece_path.
 */
package fr.zalritia.core.model.payment;

import org.json.JSONObject;

import fr.zalritia.core.utils.GetterUtil;

/** Picture of an identity document taken for a payment (path of the image file). */
public class PieceIdentity {
    public static final String PIECE_PATH = "piece_path";

    private String piecePath;

    public PieceIdentity() {
    }

    public static PieceIdentity fromJson(JSONObject json) {
        // A missing object, or one without piece_path, yields null rather than an empty piece.
        if (json == null || !json.has(PIECE_PATH)) {
            return null;
        }
        PieceIdentity piece = new PieceIdentity();
        piece.piecePath = GetterUtil.getString(json, PIECE_PATH);
        return piece;
    }

    public String getPiecePath() {
        return piecePath;
    }

    public void setPiecePath(String piecePath) {
        this.piecePath = piecePath;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null path removes the key, so the output is {} and fromJson
            // would then return null.
            json.put(PIECE_PATH, piecePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
