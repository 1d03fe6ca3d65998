// Stand-in for the vendor's timing tracker: times named segments, serial ones nested and ended in
// turn, parallel ones ended by name, and prints each segment's time when printing is on.
package com.xilinx.rapidwright.tests;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CodePerfTracker {
    public static final CodePerfTracker SILENT = new CodePerfTracker("", false);

    private final String name;
    private final boolean print;
    private final Deque<String> running = new ArrayDeque<>();
    private final Map<String, Long> starts = new HashMap<>();
    private final Map<String, Long> times = new LinkedHashMap<>();

    public CodePerfTracker(String name, boolean print) {
        this.name = name;
        this.print = print;
    }

    public CodePerfTracker start(String segment) {
        return start(segment, false);
    }

    /** A parallel segment runs beside others and is ended by name. */
    public synchronized CodePerfTracker start(String segment, boolean parallel) {
        if (!print) return this;
        if (!parallel) running.push(segment);
        starts.put(segment, System.nanoTime());
        return this;
    }

    /** Ends the latest serial segment. */
    public CodePerfTracker stop() {
        return stop(null);
    }

    public synchronized CodePerfTracker stop(String segment) {
        if (!print) return this;
        String s = segment != null ? segment : running.pop();
        times.merge(s, System.nanoTime() - starts.remove(s), Long::sum);
        return this;
    }

    public synchronized void printSummary() {
        if (!print) return;
        System.out.println("==== " + name + " ====");
        times.forEach((s, ns) -> System.out.printf("%30s: %10.3fs%n", s, ns / 1e9));
    }
}
