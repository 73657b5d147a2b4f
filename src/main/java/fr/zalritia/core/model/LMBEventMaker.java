/*
 * Contract a model implements to be queued as an event: a reference, a model name used to build
 * the function name, and the map sent as the EDI payload. Evt uses its name as both reference and
 * model name and returns empty maps and ref type 0, so a CUSTOM event made from it carries only
 * the base message keys.
 */
package fr.zalritia.core.model;

import java.util.HashMap;
import java.util.Map;

public interface LMBEventMaker {
    public String getRefLmb();
    public String getEvtModelName();
    public Map<String, Object> getParams();
    public Map<String, Object> getMapForEDI();
    public int getIdRefType();

    class Evt implements LMBEventMaker{
        String name;

        public Evt(String name){
            this.name = name;
        }

        @Override
        public String getRefLmb() {
            return name;
        }

        @Override
        public String getEvtModelName() {
            return name;
        }

        @Override
        public Map<String, Object> getParams() {
            return new HashMap<>();
        }

        @Override
        public Map<String, Object> getMapForEDI() {
            return new HashMap<>();
        }

        @Override
        public int getIdRefType() {
            return 0;
        }
    }
}
