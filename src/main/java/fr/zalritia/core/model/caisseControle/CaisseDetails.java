/*
 * Holds one cash-register count as a map from currency id to a DeviseDetail that groups that
 * currency's payment moves, plus a list of ignored payment-type ids. Moves come in through
 * addMouv, addEspeceMouv or setMove, which fetch or create the currency's entry and store it back
 * through put. Totals are then read per currency, per payment type, for cash only, or converted
 * into one target currency. The object round-trips through JSON: toJson writes the non-empty
 * currency entries and the ignored types, and initForVersion1 rebuilds both.
 */
package fr.zalritia.core.model.caisseControle;

import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.DetailObject;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaisseDetails extends DetailObject
{
    /**
     * JSON keys shared by toJson and initForVersion1; renaming one side stops previously saved
     * data from being read back.
     */
    private static final String DETAILS = "details";
    private static final String IGNORED_TYPES = "ignored_types";
    /**
     * Keyed by currency id; addDeviseDetail and putDeviseDetail take the key from the entry's own
     * getIdDevise, so key and entry id match on those paths.
     */
    private HashMap<Long, DeviseDetail> details;
    /**
     * Set only by the copy constructor and by the JSON reader; the no-argument and JSON
     * constructors here do not assign it.
     */
    private List<Long> ignoredTypes;

    public CaisseDetails(CaisseDetails details)
    {
        // The map is shared, not copied: moves added through either object appear in both, which
        // is how ControleCaisseManager.ignore makes the counted side equal the theoretical one.
        this.details = details.details;
        ignoredTypes = new ArrayList<>();
    }

    public CaisseDetails(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    public CaisseDetails()
    {
        this.details = new HashMap<>();
    }

    public List<Long> getIgnoredTypes()
    {
        return ignoredTypes;
    }

    public List<DeviseDetail> getDeviseDetails()
    {
        List<DeviseDetail> list = new ArrayList<>();
        for (Map.Entry<Long, DeviseDetail> entry : details.entrySet())
        {
            list.add(entry.getValue());
        }
        return list;
    }

    public List<Long> getDevises()
    {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<Long, DeviseDetail> entry : details.entrySet())
        {
            list.add(entry.getKey());
        }
        return list;
    }

    /**
     * Replaces any existing entry with an empty DeviseDetail, dropping its moves and comment.
     */
    public void refreshDeviseDetails(Long idDevise)
    {
        put(idDevise, new DeviseDetail(idDevise));
    }

    public void addDeviseDetail(DeviseDetail deviseDetail)
    {
        put(deviseDetail.getIdDevise(), deviseDetail);
    }

    /**
     * For a missing currency the empty DeviseDetail returned is not stored, so moves added to it
     * are lost; addMouv or setComment create a stored entry instead.
     */
    public DeviseDetail getDeviseDetail(Long idDevise)
    {
        if (details.containsKey(idDevise))
        {
            return details.get(idDevise);
        }
        else
        {
            return new DeviseDetail(idDevise);
        }
    }

    /**
     * Entries already in the target currency are added as they are; every other entry is looked up
     * by id and converted with LMBDevise.convertir. For example, with target A, an A entry of 100
     * and a B entry of 50 that convertir turns into 55 give 155. No entries give zero.
     */
    public BigDecimal getMontantTotal(final LMBDevise newDevise)
    {
        BigDecimal total = BigDecimal.ZERO;
        for(DeviseDetail deviseDetail : details.values()){
           final long idDeviseBeforeConvert = deviseDetail.getIdDevise();
           final BigDecimal montantDeviseBeforeConvert = deviseDetail.getTotal();
           if(idDeviseBeforeConvert == newDevise.getKeyValue()){
               total = total.add(montantDeviseBeforeConvert);
           }
           else {
               final LMBDevise deviseBeforeConvert = LMBDevise.getByID(idDeviseBeforeConvert);
               total = total.add(deviseBeforeConvert.convertir(montantDeviseBeforeConvert, newDevise));
           }
        }
        return total;
    }

    public String getComment(Long idDevise)
    {
        if (details.containsKey(idDevise))
        {
            return details.get(idDevise).getComment();
        }
        else
        {
            return "";
        }
    }

    public List<MouvementDetail> getEspecesMouvs(Long idDevise)
    {
        if (details.containsKey(idDevise))
        {
            return details.get(idDevise).getEspecesMouvs();
        }
        else{
            return new ArrayList<>();
        }
    }

    /**
     * Creating the entry first is what lets a comment be kept for a currency that has no moves
     * yet.
     */
    public void setComment(Long idDevise, String comment)
    {
        if(!details.containsKey(idDevise)){
            put(idDevise, new DeviseDetail(idDevise));
        }
        details.get(idDevise).setComment(comment);
    }

    /**
     * Passes the id to clearDetails on every entry, not only the one stored under that id; what
     * each entry removes is decided by DeviseDetail.
     */
    public void clear(long idDevise){
        for (DeviseDetail deviseDetail : details.values()){
            deviseDetail.clearDetails(idDevise);
        }
    }

    @Override
    protected void initDatasForVersion(JSONObject jsonObject, int version)
    {
        // The map is reset before parsing, so an unknown version leaves an empty map with a
        // warning logged.
        details = new HashMap<>();
        switch (version)
        {
            case 0:
            case 1:
                initForVersion1(jsonObject);
                break;
            default:
                Log_Dev.caisse.w(getClass(), "initDatasForVersion", "Erreur de version du json: " + jsonObject.toString());
        }
    }

    private void initForVersion1(JSONObject jsonObject)
    {
        // An entry that fails to parse is skipped with a printed stack trace and the others still
        // load; two entries with the same currency id keep only the later one.
        JSONArray jsonArray = GetterUtil.getJsonArray(jsonObject, DETAILS);
        for (int i = 0; i < jsonArray.length(); i ++){
            try
            {
                DeviseDetail deviseDetail = new DeviseDetail(jsonArray.getJSONObject(i));
                putDeviseDetail(deviseDetail);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        ignoredTypes = new ArrayList<>();
        JSONArray ignoredTypesArray = Utils.JSONUtils.getJSONArray(jsonObject, IGNORED_TYPES);
        for (int i = 0; i < ignoredTypesArray.length(); i ++){
            ignoredTypes.add(Utils.JSONUtils.getLong(ignoredTypesArray, i));
        }
    }

    public void putDeviseDetail(DeviseDetail deviseDetail)
    {
        put(deviseDetail.getIdDevise(), deviseDetail);
    }

    public void addEspeceMouv(long idDevise, BigDecimal montantEspece, int nbBillets){
        addMouv(idDevise, MouvementDetail.generateEspeceMouv(idDevise, montantEspece, nbBillets));
    }

    /**
     * Looks up or creates the currency's entry, appends the move, then always stores the entry
     * back; the store is what keeps a newly created entry.
     */
    public void addMouv(Long idDevise, MouvementDetail move)
    {
        DeviseDetail deviseDetails;
        if (details.containsKey(idDevise))
        {
            deviseDetails = details.get(idDevise);
        }
        else
        {
            deviseDetails = new DeviseDetail(idDevise);
        }
        deviseDetails.addMove(move);
        put(idDevise, deviseDetails);
    }

    /**
     * Same lookup and store as addMouv, but hands the move to DeviseDetail.set instead of addMove.
     */
    public void setMove(Long idDevise, MouvementDetail move)
    {
        DeviseDetail deviseDetails;
        if (details.containsKey(idDevise))
        {
            deviseDetails = details.get(idDevise);
        }
        else
        {
            deviseDetails = new DeviseDetail(idDevise);
        }
        deviseDetails.set(move);
        put(idDevise, deviseDetails);
    }


    /**
     * One cash total per stored currency, zero totals included.
     */
    public HashMap<Long, BigDecimal> getTotalsEspeces()
    {
        HashMap<Long, BigDecimal> totalsEspeces = new HashMap<>();
        for (Map.Entry<Long, DeviseDetail> entry : details.entrySet()){
            totalsEspeces.put(entry.getKey(), entry.getValue().getTotalEspeces());
        }
        return totalsEspeces;
    }

    public BigDecimal getTotalEspece(Long idDevise){
        if (details.containsKey(idDevise)){
            return details.get(idDevise).getTotalEspeces();
        }
        else{
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getTotal(long idDevise, long idReglementType)
    {
        if(details.containsKey(idDevise)){
            return details.get(idDevise).getTotal(idReglementType);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Adds the cash amounts of all currencies as they are, with no conversion, unlike
     * getMontantTotal.
     */
    public BigDecimal getTotalAllEspeces()
    {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal bigDecimal : getTotalsEspeces().values()){
            total = total.add(bigDecimal);
        }
        return total;
    }

    /**
     * Keeps entries with content, plus the entry of DeviseHolder's current currency even when
     * empty, provided that entry is stored.
     */
    public List<DeviseDetail> getNonNullDetails()
    {
        List<DeviseDetail> list = new ArrayList<>();
        for(Map.Entry<Long, DeviseDetail> e : details.entrySet()){
            if(!e.getValue().isEmpty() || e.getValue().getIdDevise() == DeviseHolder.getCurrentId()) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    public boolean isEmpty(){
        if(details == null){
            //Objet 'details' null : probleme deja vu et catché
            Log_Dev.caisse.w(getClass(), "isEmpty", "Objet 'details' null : probleme dejà vu et catché suite à crash dans Firebase");
            return true;
        }
        return details.isEmpty();
    }

    /**
     * Flattens the moves of every currency into one list; ControleCaisseManager turns each one
     * into a drawer withdrawal.
     */
    public List<MouvementDetail> getAllMouvementDetails(){
        List<MouvementDetail> list = new ArrayList<>();
        for (Map.Entry<Long, DeviseDetail> entry : details.entrySet()){
            list.addAll(entry.getValue().getAllMouvs());
        }
        return list;
    }

    public List<MouvementDetail> getAllNonEspeceMouvementDetails(){
        List<MouvementDetail> list = new ArrayList<>();
        for (Map.Entry<Long, DeviseDetail> entry : details.entrySet()){
            list.addAll(entry.getValue().getNonEspecesMouvs());
        }
        return list;
    }

    /**
     * Empty currency entries are left out, so reading this JSON back gives a map without them.
     */
    @Override
    public JSONObject toJson(){
        JSONObject ob = super.toJson();
        JSONArray array = new JSONArray();
        for (Map.Entry<Long, DeviseDetail> toKnow : details.entrySet()){
            if (!toKnow.getValue().isEmpty()){
                array.put(toKnow.getValue().toJson());
            }
        }
        try
        {
            ob.put(DETAILS, array);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Utils.JSONUtils.put(ob, IGNORED_TYPES, new JSONArray(this.ignoredTypes));
        return ob;
    }

    /**
     * Each drawer move becomes one MouvementDetail appended under its own currency, so all moves
     * of a currency collect in one entry.
     */
    public static CaisseDetails fromCaisseMouvement(List<TiroirCaisseMove> movements)
    {
        CaisseDetails contenu = new CaisseDetails();
        for (TiroirCaisseMove move : movements){
            contenu.addMouv(move.getIdDevise(), new MouvementDetail(move));
        }
        return contenu;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }

    public Map<Long, List<ControleReglementElement>> getDetailsMap()
    {
        Map<Long, List<ControleReglementElement>> map = new HashMap<>();
        for (DeviseDetail toPut : details.values()){
            map.put(toPut.getIdDevise(), toPut.getMouvsAsDetails());
        }
        return map;
    }

    /**
     * Every store goes through here; with info logging on it logs the key, and for key -1 it also
     * logs the current call stack.
     */
    private void put(long idDevise, DeviseDetail deviseDetail){
        if(Log_Dev.caisse.i()){
            Log_Dev.caisse.i(CaisseDetails.class, "putDeviseDetail", "idDevise : " + idDevise + (idDevise == -1 ? "\n" + Utils.getLogStack() : ""));
        }
        details.put(idDevise, deviseDetail);
    }

    @Override
    protected int getCurrentVersion()
    {
        // initDatasForVersion accepts only 0 and 1, so raising this value needs a matching case
        // there.
        return 1;
    }
}
