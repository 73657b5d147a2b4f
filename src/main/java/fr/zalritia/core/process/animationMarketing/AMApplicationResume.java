/*
 * Records the outcome of an AM check. idAmsOk keeps, in insertion order, the AMs with at least one
 * activated condition group, amAndGroups maps each of them to its group ids, and idAmsKo lists AMs
 * that did not apply. put and remove keep idAmsOk and amAndGroups in step, while manageAmKo
 * derives the KO list from the ids that were tested.
 */
package fr.zalritia.core.process.animationMarketing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AMApplicationResume {

    private List<Long> idAmsOk = new ArrayList<>();
    private List<Long> idAmsKo = new ArrayList<>();
    private LinkedHashMap<Long, ActivationDetails> amAndGroups = new LinkedHashMap<>();

    public boolean isEmpty(){
        return amAndGroups.isEmpty();
    }

    /**
     * Appends the group to an AM already present, keeping duplicates, or registers the AM with a
     * one-group list.
     */
    public void put(Long idAM, Long idGroup){
        if(amAndGroups.containsKey(idAM)){
            amAndGroups.get(idAM).addGroup(idGroup);
        }else{
            if(!idAmsOk.contains(idAM)) {
                idAmsOk.add(idAM);
            }
            amAndGroups.put(idAM, new ActivationDetails(idGroup));
        }
    }

    /**
     * Every id not in idAmsOk is appended with no duplicate check, so a second call with the same
     * ids lists them twice.
     */
    public void manageAmKo(List<Long> idAmsToCheck) {
        for (Long id : idAmsToCheck) {
            if (!idAmsOk.contains(id)) {
                idAmsKo.add(id);
            }
        }
    }

    /**
     * Replaces any groups already stored for the AM with the given list itself, not a copy.
     */
    public void put(Long idAM, List<Long> idsGroups){
        if(!idAmsOk.contains(idAM)) {
            idAmsOk.add(idAM);
        }
        amAndGroups.put(idAM, new ActivationDetails(idsGroups));
    }

    /**
     * The AM must be present, or the lookup returns null and throws; when its last group goes, the
     * AM is dropped entirely.
     */
    public void remove(Long idAM, Long idGroup){
        if (amAndGroups.get(idAM).removeGroupe(idGroup)) {
            removeAm(idAM);
        }
    }

    public void removeAm(Long idAM){
        idAmsOk.remove(idAM);
        amAndGroups.remove(idAM);
    }

    public boolean contains(Long idAM){
        return amAndGroups.containsKey(idAM);
    }

    public List<Long> getGroupes(Long idAM) {
        return amAndGroups.containsKey(idAM) ? amAndGroups.get(idAM).activatedGroupes : new ArrayList<Long>();
    }

    public List<Long> getIdAmsOk(){
        return idAmsOk;
    }

    public List<Long> getIdAmsKo() {
        return idAmsKo;
    }

    public List<Long> getAllGroupes() {
        List<Long> allGroupes = new ArrayList<>();
        for (Long idAm : getIdAmsOk()){
            allGroupes.addAll(getGroupes(idAm));
        }
        return allGroupes;
    }

    private static class ActivationDetails {
        private List<Long> activatedGroupes;

        ActivationDetails(Long idGroup) {
            activatedGroupes = new ArrayList<>();
            addGroup(idGroup);
        }

        ActivationDetails(List<Long> idsGroups) {
            activatedGroupes = idsGroups;
        }

        void addGroup(Long idGroup){
            activatedGroupes.add(idGroup);
        }

        /**
         * The long is boxed and remove(Object) is chosen, so the first equal group id is removed,
         * not an index.
         */
        boolean removeGroupe(long idGroupe) {
            activatedGroupes.remove(idGroupe);
            return activatedGroupes.isEmpty();
        }
    }
}
