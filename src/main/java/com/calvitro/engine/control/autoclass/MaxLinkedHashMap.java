package com.calvitro.engine.control.autoclass;

import java.util.LinkedHashMap;

/**
 * Map that gives back its entries in the order they were put (reports, data sources of an engine).
 */
public class MaxLinkedHashMap extends LinkedHashMap {
}
