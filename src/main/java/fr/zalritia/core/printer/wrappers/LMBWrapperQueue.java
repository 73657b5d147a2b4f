/*
 * Holds an ordered list of wrappers handled as one print job, each queue numbered from a static
 * counter so log lines can be traced. Constructors add wrappers as they are, while queueWrapper
 * also stamps the current seller. initJsonWrappers builds the instructions, success and failure
 * are passed on to every wrapper, and toJSONArray collects each wrapper's instruction array.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LMBWrapperQueue {

    /**
     * Next number to hand out: each construction takes the current value and then increments it,
     * so the first queue gets 1.
     */
    private static int ID = 1;
    private int id = ID++;
    private List<LMBWrapper> queue = new ArrayList<LMBWrapper>();

    public LMBWrapperQueue() {
        Log_Dev.printers.i(getClass(), "<init>", "[" + id + "]\n" + Utils.getLogStack());
    }

    public LMBWrapperQueue(LMBWrapper source) {
        this.queue.add(source);
        Log_Dev.printers.i(getClass(), "<init>", "[" + id + "]\n" + Utils.getLogStack());
    }

    public LMBWrapperQueue(LMBWrapperQueue listSource) {
        // Copies the references, so both queues share the same wrapper objects; unlike
        // queueWrappers, no seller is stamped here.
        this.queue.addAll(listSource.getQueue());
        Log_Dev.printers.i(getClass(), "<init>", "[" + id + "]\n" + Utils.getLogStack());
    }

    public int getID() {
        return id;
    }

    public void queueWrapper(LMBWrapper wrapper) {
        Log_Dev.printers.i(getClass(), "queueWrapper", "[" + id + "]\n" + Utils.getLogStack());
        // Overwrites any seller already set with the one current at queueing time.
        wrapper.setVendeurPrinting(VendeurHolder.getCurrentVendeur());
        queue.add(wrapper);
    }

    public void queueWrappers(LMBWrapperQueue wrappers) {
        for (LMBWrapper w : wrappers.getQueue()) {
            queueWrapper(w);
        }
    }

    /**
     * Calls initJsonWrapper directly, rebuilding even wrappers already built, but skips a wrapper
     * equal to the one just before it. [A, A, B] builds A and B once each; [A, B, A] builds A
     * twice, since only neighbours are compared.
     */
    public void initJsonWrappers() {
        Context ctx = CommonsCore.getContext();
        List<LMBWrapper> l = getQueue();
        for (int i = 0; i < l.size(); i++) {
            LMBWrapper w = l.get(i);
            if (i == 0) {
                System.err.println("Init wrapper " + i);
                w.initJsonWrapper(ctx);
            } else {
                if (!w.equals(l.get(i - 1))) {
                    System.err.println("Init wrapper " + i);
                    w.initJsonWrapper(ctx);
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public List<LMBWrapper> getQueue() {
        return queue;
    }

    public void onSuccess(LMBAbstractPrinter printer) {
        if (Log_Dev.printers.i()) {
            Log_Dev.printers.i(getClass(), "onSuccess", "[" + id + "]\n" + Utils.getLogStack());
        }
        for (LMBWrapper source : queue) {
            source.onSuccess(printer);
        }
    }

    public void onFail(LMBAbstractPrinter printer) {
        if (Log_Dev.printers.i()) {
            Log_Dev.printers.i(getClass(), "onFail", "[" + id + "]\n" + Utils.getLogStack());
        }
        for (LMBWrapper source : queue) {
            source.onFail(printer);
        }
    }

    public int size() {
        return queue == null ? 0 : queue.size();
    }

    public boolean isEmpty() {
        return queue == null || queue.isEmpty();
    }

    public int getNbOrdres() {
        if (queue == null) {
            return 0;
        }
        int total = 0;
        // Wrappers not built yet add 0 to the total.
        for (LMBWrapper wrapper : queue) {
            total += wrapper.getNbOrdres();
        }
        return total;
    }

    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        try {
            for (LMBWrapper wrapper : queue) {
                // Uses the deprecated getter, which builds missing wrappers with the global
                // context; an exception ends the loop and returns the arrays gathered so far.
                array.put(wrapper.getJsonWrapper().getArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
