/*
 * Compares the client data of an original document and its return document, and reports exactly
 * one of three outcomes to the listener, synchronously. A side counts as having no client when its
 * id is zero or below and both its internal contact ref and loyalty card number are blank.
 * onNewClient fires when only the return has client data. onDifferentClient fires when both have
 * data and no identifier matches. Every other case gives onNothingToDo.
 */
package fr.zalritia.core.process.retourArticle;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;

class CheckSameClient{

    interface ICheckSameClient{
        void onDifferentClient();
        void onNewClient();
        void onNothingToDo();
    }

    static void start(LMDocument documentOrigine, LMDocument documentRetour, ICheckSameClient listener){
        long idClientFrom = documentOrigine.getIdClient();
        String contactRefFrom = GetterUtil.getString(documentOrigine.getContactRefInterne(), "");
        String caFideliteFrom = GetterUtil.getString(documentOrigine.getNumCarteFidelite(), "");
        boolean clientVideFrom = idClientFrom <= 0 && StringUtils.isBlank(contactRefFrom) && StringUtils.isBlank(caFideliteFrom);

        long idClientTo = documentRetour.getIdClient();
        String contactRefTo = GetterUtil.getString(documentRetour.getContactRefInterne(), "");
        String caFideliteTo = GetterUtil.getString(documentRetour.getNumCarteFidelite(), "");
        boolean clientVideTo = idClientTo <= 0 && StringUtils.isBlank(contactRefTo) && StringUtils.isBlank(caFideliteTo);

        boolean ficheIdSame = false;
        boolean refSame = false;
        boolean caFideliteSame = false;

        if(clientVideFrom){
            if(clientVideTo){
                //Rien a faire
                listener.onNothingToDo();
            }
            else{
                //La vente de retour possede des informations de client.
                listener.onNewClient();
            }
        }
        else{
            // When the original has a client but the return has none, nothing is reported beyond
            // onNothingToDo. The return is not filled from the original here.
            if(clientVideTo){
                //Rien a faire
                listener.onNothingToDo();
            }
            else{
                //On compare les informations des deux ventes pour voir si c'est le meme client
                if(idClientFrom > 0 && idClientTo > 0 && idClientFrom == idClientTo){
                    // Ids <= 0 mean no client record and never match.
                    ficheIdSame = true;
                }
                // One matching identifier is enough to count as the same client. Blank values are
                // never compared, so two blank refs do not match. Example: ids 12 and 0 with the
                // same card "X" give refSame false and caFideliteSame true, so onNothingToDo.
                if(StringUtils.isNotBlank(contactRefFrom) && StringUtils.isNotBlank(contactRefTo) && contactRefFrom.equals(contactRefTo)){
                    refSame = true;
                }
                if(StringUtils.isNotBlank(caFideliteFrom) && StringUtils.isNotBlank(caFideliteTo) && caFideliteFrom.equals(caFideliteTo)){
                    caFideliteSame = true;
                }

                // Reached only when both sides hold client data. For example, ids 5 and 7 with no
                // refs or cards lead to onDifferentClient.
                if(!ficheIdSame && !refSame && !caFideliteSame){
                    listener.onDifferentClient();
                }
                else{
                    //C'est le meme client. On ne bouge rien.
                    listener.onNothingToDo();
                }
            }
        }
    }

}
