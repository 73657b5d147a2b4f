/*
 * Gathers search filters, sort keys and pagination, and turns them into a JSON request body
 * through toJSON. addFiltre and addTri create their objects on first use. toJSON leaves out empty
 * filters, always writes "tri" (an empty object when nothing was added), and adds pagination only
 * when forEdi is true.
 */
package fr.zalritia.core.internet.utils;

import fr.zalritia.tpe.utils.Utils;

import org.json.JSONObject;

public class SearchEngineParam {

    private JSONObject filtres;
    private int page;
    private int maxParPage;
    private JSONObject tri;

    /**
     * Leaves page and maxParPage at 0, so toJSON() sends page 0 and max_par_page 0 unless they are
     * changed; a negative value omits that key.
     */
    public SearchEngineParam() {}

    public SearchEngineParam(JSONObject filtres, int page, int maxParPage) {
        this.filtres = filtres;
        this.page = page;
        this.maxParPage = maxParPage;
        this.tri = new JSONObject();
    }

    public void setPage(int page){
        this.page = page;
    }

    public void setMaxParPage (int maxParPage){
        this.maxParPage = maxParPage;
    }

    public void addFiltre(String key, Object value){
        if (filtres == null){
            filtres = new JSONObject();
        }
        Utils.JSONUtils.put(filtres, key, value);
    }

    public void addTri(String key, Object value){
        if (tri == null){
            tri = new JSONObject();
        }
        Utils.JSONUtils.put(tri, key, value);
    }

    public JSONObject toJSON() {
        return toJSON(true);
    }

    /**
     * toJSON() is this with forEdi true. Example: page -1 and maxParPage 20 give "pagination":
     * {"max_par_page": 20}, and both negative give no pagination key.
     */
    public JSONObject toJSON(boolean forEdi) {
        JSONObject jsonObject = new JSONObject();
        if (filtres != null && filtres.length() > 0) {
            Utils.JSONUtils.put(jsonObject, "filtres", filtres);
        }
        // Creating tri here changes the instance, so later addTri calls add to this same object.
        if (tri == null){
            tri = new JSONObject();
        }
        Utils.JSONUtils.put(jsonObject, "tri", tri);
        if (forEdi && (page >= 0 || maxParPage >= 0)){
            JSONObject pagination = new JSONObject();
            if (page >= 0) {
                Utils.JSONUtils.put(pagination, "page", page);
            }
            if (maxParPage >= 0) {
                Utils.JSONUtils.put(pagination, "max_par_page", maxParPage);
            }
            Utils.JSONUtils.put(jsonObject, "pagination", pagination);
        }
        return jsonObject;
    }
}
