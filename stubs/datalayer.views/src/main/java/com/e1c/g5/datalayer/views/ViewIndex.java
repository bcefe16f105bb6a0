// Stand-in for the platform module datalayer.views (see stubs/ in the README).
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5rt.types.utils.QName;

import java.util.List;

/** Stands in for the platform's index of a view. */
public record ViewIndex(QName name, boolean unique, List<ShortName> fields) {
}
