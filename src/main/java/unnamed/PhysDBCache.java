package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The name tables that the name stores fill. Placement and routing records point into them by
 * index, and the tasks that read those records share them once the stores are read.
 */
public class PhysDBCache {
    /** Cell and net names. */
    final List<String> netlistNames = new ArrayList<>();
    /** SITE/BEL, node, clock region and PIP names. */
    final List<String> deviceNames = new ArrayList<>();
}
