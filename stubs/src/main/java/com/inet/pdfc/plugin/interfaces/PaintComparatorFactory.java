// Stand-in for the comparison host: compares a reader's own paints (0 = equal)
package com.inet.pdfc.plugin.interfaces;

import com.inet.pdfc.config.IProfile;

import java.awt.Paint;
import java.util.Comparator;

public interface PaintComparatorFactory<T> {

    Class<T> getComparableClass();

    Comparator<Paint> createComparator( IProfile profile );
}
