package cn.bmob.v3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Stub: an in-process stand-in for the Bmob cloud SDK's BmobQuery (cn.bmob.v3); there is no server.
 * It filters the in-memory table of a class (see BmobObject) by its where-clauses over the stored
 * fields: every clause must hold, and when or(...) was given, at least one of those queries too.
 * Numbers compare by value whatever their boxed type; a BmobObject value compares by its objectId,
 * so a pointer field such as "user" matches either the user or its objectId. A field the row does
 * not have matches nothing.
 */
public class BmobQuery<T> {
    private static final int EQUAL = 0, LESS = 1, GREATER_OR_EQUAL = 2, CONTAINED_IN = 3;

    private final List<Object[]> mWheres = new ArrayList<>();
    private final List<BmobQuery<T>> mOrs = new ArrayList<>();

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        return where(key, EQUAL, value);
    }

    public BmobQuery<T> addWhereLessThan(String key, Object value) {
        return where(key, LESS, value);
    }

    public BmobQuery<T> addWhereGreaterThanOrEqualTo(String key, Object value) {
        return where(key, GREATER_OR_EQUAL, value);
    }

    public BmobQuery<T> addWhereContainedIn(String key, Collection<?> values) {
        return where(key, CONTAINED_IN, new ArrayList<Object>(values));
    }

    public BmobQuery<T> or(List<BmobQuery<T>> queries) {
        mOrs.addAll(queries);
        return this;
    }

    /**
     * Runs the query on each subscription, on the subscribing thread, and emits fresh copies of
     * the matching rows.
     */
    public Observable<List<T>> findObjectsObservable(final Class<T> clazz) {
        return Observable.fromCallable(new Callable<List<T>>() {
            @Override
            public List<T> call() {
                List<T> found = new ArrayList<>();
                for (Map<String, Object> row : BmobObject.rows(BmobObject.tableName(clazz))) {
                    if (matches(row)) found.add(BmobObject.copyOf(clazz, row));
                }
                return found;
            }
        });
    }

    private BmobQuery<T> where(String key, int op, Object value) {
        mWheres.add(new Object[]{key, op, value});
        return this;
    }

    private boolean matches(Map<String, Object> row) {
        for (Object[] where : mWheres) {
            if (!holds(row.get(where[0]), (Integer) where[1], where[2])) return false;
        }
        if (mOrs.isEmpty()) return true;
        for (BmobQuery<T> query : mOrs) {
            if (query.matches(row)) return true;
        }
        return false;
    }

    private static boolean holds(Object field, int op, Object value) {
        if (op == CONTAINED_IN) {
            for (Object item : (List<?>) value) {
                if (holds(field, EQUAL, item)) return true;
            }
            return false;
        }
        Integer order = compare(field, value);
        if (order == null) return false;
        return op == EQUAL ? order == 0 : op == LESS ? order < 0 : order >= 0;
    }

    /**
     * The order of a stored value against a query value, or null when they cannot be compared.
     */
    @SuppressWarnings("unchecked")
    private static Integer compare(Object field, Object value) {
        if (value instanceof BmobObject) value = ((BmobObject) value).getObjectId();
        if (field == null || value == null) return null;
        if (field instanceof Number && value instanceof Number) {
            return Double.compare(((Number) field).doubleValue(), ((Number) value).doubleValue());
        }
        if (field.getClass() == value.getClass() && field instanceof Comparable) {
            return ((Comparable<Object>) field).compareTo(value);
        }
        return null;
    }
}
