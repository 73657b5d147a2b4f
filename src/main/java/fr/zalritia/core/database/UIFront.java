package fr.zalritia.core.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByIds;
import fr.zalritia.core.database.query.LMBSimpleSelectByObjectIDs;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBMetaObject;
import fr.zalritia.core.model.WithLmUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Static read helpers that turn SQL rows into model objects. No rows give an empty list or null,
 * and several variants also turn query errors into those same results.
 */
public class UIFront {

    private static final String TAG = "UIFront";

    public static <T extends LMBMetaModel> T get(Class<? extends LMBMetaModel> metaModelClass, String sqliteRequest) {
        return get(new LMBSimpleSelect(metaModelClass, sqliteRequest), false);
    }

    public static <T extends LMBMetaModel> T get(Class<? extends LMBMetaModel> metaModelClass, String sqliteRequest, boolean withForeignKey) {
        return get(new LMBSimpleSelect(metaModelClass, sqliteRequest), withForeignKey);
    }

    public static <T extends LMBMetaModel> T get(LMBSimpleSelect simpleSelect, boolean withForeignKey) {
        List<T> elements = getListOf(simpleSelect, withForeignKey);
        // Builds the whole list and returns its first element. No LIMIT is added here, so every
        // matching row is still loaded.
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * Returns a list of objects built from the request
     *
     * @param <T>            object type
     * @param simpleSelect {@link LMBSimpleSelect}
     * @return a list of T
     */
    public static <T extends LMBMetaModel> List<T> getListOf(LMBSimpleSelect simpleSelect) {
        // Overloads without withForeignKey load foreign keys (true), except get(Class, String),
        // which passes false.
        return UIFront.getListOf(simpleSelect, true);
    }

    /**
     * Returns a list of objects built from the request
     *
     * @param <T>            object type
     * @param simpleSelect {@link LMBSimpleSelect}
     * @return a list of T
     */
    public static <T extends LMBMetaModel> List<T> getListOf(LMBSimpleSelect simpleSelect, boolean withForeignKey) {
        return UIFront.getListOf(simpleSelect.getMetaModelClass(), simpleSelect.toSqliteRequest(), withForeignKey);
    }


    public static <T extends LMBMetaModel> List<T> getByIds(LMBSimpleSelectByIds<T> simpleSelectByIds){
        String request = simpleSelectByIds.toSqliteRequest();
        return UIFront.getListOf(simpleSelectByIds.getMetaModelClass(), request);
    }

    public static <T extends LMBMetaModel> List<T> getByIds(Class<? extends LMBMetaModel> metaModelClass, List<?> ids){
        // An empty id list returns a new empty list without any query, so no request with an empty
        // id set is ever built.
        if(!ids.isEmpty()){
            LMBSimpleSelectByObjectIDs simple = new LMBSimpleSelectByObjectIDs(metaModelClass, ids);
            return getByIds(simple);
        }
        return new ArrayList<>();
    }

    /**
     * Models are keyed by getKeyValue, and when two share a key the later one replaces the
     * earlier.
     */
    public static <T extends LMBMetaModel> HashMap<Long, T> getMapOfByID(LMBSimpleSelect simpleSelect){
        String request = simpleSelect.toSqliteRequest();
        List<T> list = UIFront.getListOf(simpleSelect.getMetaModelClass(), request);
        HashMap<Long, T> result = new HashMap<>();
        for(T model : list){
            result.put(model.getKeyValue(), model);
        }
        return result;
    }

    public static <T extends LMBMetaModel> List<T> getListOf(Class<? extends LMBMetaModel> metaModelClass) {
        return UIFront.getListOf(metaModelClass, true);
    }

    /**
     * Returns a list of objects built from the table of the model
     *
     * @param <T>            object type
     * @param metaModelClass s table in database
     * @return a list of T
     */
    public static <T extends LMBMetaModel> List<T> getListOf(Class<? extends LMBMetaModel> metaModelClass, boolean withForeignKey) {
        return UIFront.getListOf(new LMBSimpleSelect(metaModelClass), withForeignKey);
    }

    /**
     * Returns a list of Models (already set with values) from database. If nothing was found, the list is empty.
     *
     * @param <T>            object type
     * @param metaModelClass {@link LMBMetaModel}
     * @param request        valid sql request
     * @return a list of T
     */
    public static <T extends LMBMetaModel> List<T> getListOf(Class<? extends LMBMetaModel> metaModelClass, String request) {
        return UIFront.getListOf(metaModelClass, request, true);
    }

    /**
     * @param request
     * @return toutes les lignes
     */
    public static List<HashMap<String, Object>> getListOf(String request) {
        // A null request or any exception during the query gives an empty list. Callers going
        // through here cannot tell a failed query from one that found no rows.
        if (request == null) {
            return new ArrayList<>(0);
        } else {
            try {
                return QueryExecutor.rawSelect(request);
            }catch (Exception e){
                return new ArrayList<>(0);
            }
        }
    }

    /**
     * Returns a list of objects built from the request
     *
     * @param <T>            object type
     * @param metaModelClass {@link LMBMetaModel}
     * @param request        valid sql request
     * @return a list of T
     */
    public static <T extends LMBMetaModel> List<T> getListOf(Class<? extends LMBMetaModel> metaModelClass, String request, boolean withForeignKey) {
        return UIFront.getListOf(metaModelClass, UIFront.getListOf(request), withForeignKey);
    }

    /**
     * Returns a list of objects built from the given rows
     *
     * @param rows list of hashmap retrieve with a sql request
     * @return a list of T
     */
    public static <T extends LMBMetaModel> List<T> getListOf(Class<? extends LMBMetaModel> metaModelClass,
                                                             List<HashMap<String, Object>> rows,
                                                             boolean withForeignKey) {
        // Null or empty rows return an empty list without calling setToList.
        if (rows != null && !rows.isEmpty()) {
            return LMBMetaModel.setToList(metaModelClass, rows, withForeignKey);
        } else {
            return new ArrayList<>(0);
        }

    }

    /**
     * Returns a Model (already set with values) from database.
     * If nothing was found, the returned value is null.
     *
     * @param <T>            object type
     * @param metaModelClass table in database
     */
    public static <T extends LMBMetaModel> T getById(Class<? extends LMBMetaModel> metaModelClass,
                                                     long id) {
        return UIFront.getById(new LMBSimpleSelectById(metaModelClass, id), true);
    }

    /**
     * Returns a Model (already set with values) from database.
     * If nothing was found, the returned value is null.
     *
     * @param <T>            object type
     * @param metaModelClass table in database
     */
    public static <T extends LMBMetaModel> T getById(Class<? extends LMBMetaModel> metaModelClass,
                                                     long id,
                                                     boolean withForeignKey) {
        return UIFront.getById(new LMBSimpleSelectById(metaModelClass, id), withForeignKey);
    }

    /**
     * Returns a Model (already set with values) from database.
     * If nothing was found, the returned value is null.
     *
     * @param <T>             object type
     * @param simpleSelectById {@link LMBSimpleSelectById}
     */
    public static <T extends LMBMetaModel> T getById(LMBSimpleSelectById simpleSelectById) {
        return UIFront.getById(simpleSelectById, true);
    }

    /**
     * Returns a Model (already set with values) from database.
     * If nothing was found, the returned value is null.
     *
     * @param <T>            object type
     * @param metaModelClass table in database
     * @param request        valid sql request
     */
    public static <T extends LMBMetaModel> T getModel(Class<? extends LMBMetaModel> metaModelClass,
                                                      String request) {
        // Unlike getById, query errors are not caught here and reach the caller. Foreign keys are
        // never loaded.
        List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(request);
        if (!datas.isEmpty()) {
            List<T> items = LMBMetaModel.setToList(metaModelClass, datas, false);
            return items.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns a Model (already set with values) from database.
     * If nothing was found, the returned value is null.
     *
     * @param <T>            object type
     */
    public static <T extends LMBMetaModel> T getById(LMBSimpleSelectById simpleSelectById, boolean withForeignKey) {
        String request = simpleSelectById.toSqliteRequest();
        // A null request returns null without querying. SQLiteException and
        // IndexOutOfBoundsException also give null, the same as when no row is found.
        if (request == null) {
            return null;
        } else {
            try {
                List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(request);
                if (!datas.isEmpty()) {
                    List<T> items = LMBMetaModel.setToList(simpleSelectById.getMetaModelClass(), datas, withForeignKey);
                    return items.get(0);
                } else {
                    return null;
                }
            }catch(SQLiteException e){
                return null;
            }catch(IndexOutOfBoundsException e){
                return null;
            }
        }
    }

    public static <T extends LMBMetaModel> T getByUuid(LMBSimpleSelectByUuid simpleSelectByUuid, boolean withForeignKey) {
        String request = simpleSelectByUuid.toSqliteRequest();
        if (request == null) {
            return null;
        } else {
            try {
                List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(request);
                if (!datas.isEmpty()) {
                    List<T> items = LMBMetaModel.setToList(simpleSelectByUuid.getMetaModelClass(), datas, withForeignKey);
                    return items.get(0);
                } else {
                    return null;
                }
            }catch(SQLiteException e){
                // Same null rules as getById, except that a failing SQLiteException is logged.
                Log_Dev.request.e(UIFront.class, "getByUuid", "Request has failed and return null: "+e.getMessage());
                return null;
            }catch(IndexOutOfBoundsException e){
                return null;
            }
        }
    }

    public static <T extends LMBMetaModel> T getByUuid(Class<? extends LMBMetaModel> modelClass, String uuid){
        return getByUuid(new LMBSimpleSelectByUuid(modelClass, uuid), true);
    }

    public static <T extends LMBMetaModel> Long getIdByUuid(T modelToFind){
        // Returns -1 when the uuid is blank or the model does not implement WithLmUuid.
        // DatabaseUtils.sqlEscapeString quotes the uuid and doubles any single quotes in it.
        if (!StringUtils.isBlank(modelToFind.getLmUuid()) && modelToFind instanceof WithLmUuid) {
            String request = "SELECT "+modelToFind.getKeyName()+" FROM " + modelToFind.getSQLTable() + " WHERE " + ((WithLmUuid) modelToFind).getUuidCol() + " = "+DatabaseUtils.sqlEscapeString(modelToFind.getLmUuid())+" ";
            return QueryExecutor.rawSelectLong(request);
        }
        return -1L;
    }

    public static Long getIdByUuid(Class<? extends WithLmUuid> metaModelClass, String uuid){
        // A blank uuid, or any exception while building or running the query, gives -1.
        if (!StringUtils.isBlank(uuid)) {
            LMBSimpleSelect simpleSelect = new LMBSimpleSelectByUuid((Class) metaModelClass, uuid);
            try {
                return QueryExecutor.rawSelectLong(simpleSelect.toSqliteRequest());
            }catch (Exception e){
                return -1L;
            }
        }
        return -1L;
    }

    public static String getUuidById(Class<? extends LMBMetaObject> sClass, Long idRCto){
        LMBMetaObject md;
        try {
            md = sClass.newInstance();

            String reqStr = null;
            // Returns "" when the id is null or not above 0, or when the class does not implement
            // WithLmUuid. newInstance needs an accessible no-argument constructor, and a failure
            // there also ends in "".
            if (idRCto != null && idRCto > 0 && md instanceof WithLmUuid) {
                reqStr = "SELECT "+((WithLmUuid)md).getUuidCol()+" FROM " + md.getSQLTable() + " WHERE " + md.getKeyName() + " = " + idRCto;
                return QueryExecutor.rawSelectValue(reqStr);
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

}
