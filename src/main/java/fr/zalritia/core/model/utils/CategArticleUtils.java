/*
 * Recalculates the article category tree. It reads every category, links each one to its parent to
 * build a forest, and sorts siblings by their stored ordre_general, then by name ignoring case. A
 * depth-first walk then writes each category's depth, its nested-set left and right bounds and, on
 * request, its preorder position. A category whose parent is itself or is missing from the rows
 * becomes a root. recalculerTout runs the same work on a new thread and reports start and end to
 * the listener on the main thread.
 */
package fr.zalritia.core.model.utils;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Keeps the article categories tree consistent after a change: depth (profondeur), nested-set
 * bounds (arbre_gauche, arbre_droit) and, when asked, the overall order (ordre_general, the
 * categories listed parent first, siblings in their previous order then by name).
 */
public final class CategArticleUtils {
    /** Told when the recalculation starts and ends (on the main thread). */
    public interface taskListener {
        void onStart();

        void onEnded();
    }

    /** Told once a category was saved and the tree recalculated. */
    public interface OnOrderEnded {
        void onEnded();
    }

    private CategArticleUtils() {
    }

    private static final class Node {
        final long id;
        final String lib;
        final int ordre;
        final List<Node> children = new ArrayList<>();

        Node(long id, String lib, int ordre) {
            this.id = id;
            this.lib = lib == null ? "" : lib;
            this.ordre = ordre;
        }
    }

    /** Recalculates the tree in the background. */
    public static void recalculerTout(final taskListener listener, final boolean refreshOrder) {
        // Listener calls are posted to the main looper whatever thread the caller is on; onStart
        // may therefore run after the worker thread has begun.
        final Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) {
            main.post(listener::onStart);
        }
        new Thread(() -> {
            try {
                // Exceptions are printed and swallowed, so onEnded is still posted and the
                // listener cannot tell a failed run from a good one.
                recalculerToutSync(refreshOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                main.post(listener::onEnded);
            }
        }, "CategArticleUtils.recalculerTout").start();
    }

    /** Recalculates the tree on the calling thread. */
    public static void recalculerToutSync(boolean refreshOrder) {
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT " + LMBCategArticle.PRIMARY + ", " + LMBCategArticle.LIB + ", "
                + LMBCategArticle.PARENT + ", " + LMBCategArticle.ORDRE_GENERAL + " FROM " + LMBCategArticle.SQL_TABLE);
        // With no result, nothing is updated.
        if (rows == null) {
            return;
        }
        Map<Long, Node> nodes = new HashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        for (HashMap<String, Object> row : rows) {
            long id = GetterUtil.getLong(row.get(LMBCategArticle.PRIMARY));
            nodes.put(id, new Node(id, GetterUtil.getString(row.get(LMBCategArticle.LIB)), GetterUtil.getInt(row.get(LMBCategArticle.ORDRE_GENERAL))));
            parents.put(id, GetterUtil.getLong(row.get(LMBCategArticle.PARENT)));
        }
        List<Node> roots = new ArrayList<>();
        for (Node node : nodes.values()) {
            Long parentId = parents.get(node.id);
            Node parent = parentId == null || parentId == node.id ? null : nodes.get(parentId);
            if (parent == null) {
                roots.add(node);
            } else {
                parent.children.add(node);
            }
        }
        // Single-element arrays act as counters shared across the recursion: counter numbers both
        // bounds, ordre numbers preorder positions.
        int[] counter = {1};
        int[] ordre = {1};
        sort(roots);
        for (Node root : roots) {
            visit(root, 0, counter, ordre, refreshOrder);
        }
    }

    private static void sort(List<Node> nodes) {
        // Ties on the stored order, for example several categories at 0, are broken by name.
        Collections.sort(nodes, (a, b) -> a.ordre != b.ordre ? Integer.compare(a.ordre, b.ordre) : a.lib.compareToIgnoreCase(b.lib));
    }

    private static void visit(Node node, int depth, int[] counter, int[] ordre, boolean refreshOrder) {
        // Example: root A with one child B gives A left 1, B left 2 and right 3, A right 4, with
        // positions A 1 and B 2 and depths 0 and 1.
        int left = counter[0]++;
        int position = ordre[0]++;
        sort(node.children);
        for (Node child : node.children) {
            visit(child, depth + 1, counter, ordre, refreshOrder);
        }
        int right = counter[0]++;
        ContentValues values = new ContentValues();
        values.put(LMBCategArticle.PROFONDEUR, depth);
        values.put(LMBCategArticle.ARBRE_GAUCHE, left);
        values.put(LMBCategArticle.ARBRE_DROIT, right);
        // Without refreshOrder the stored ordre_general is kept, and it alone drives the sort on
        // the next run.
        if (refreshOrder) {
            values.put(LMBCategArticle.ORDRE_GENERAL, position);
        }
        // Children are written before their parent, with one separate update per category.
        DatabaseMaster.getInstance().update(LMBCategArticle.SQL_TABLE, values, LMBCategArticle.PRIMARY + " = " + node.id);
    }
}
