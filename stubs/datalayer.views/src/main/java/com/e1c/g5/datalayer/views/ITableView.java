// Stand-in for the platform module datalayer.views (see stubs/ in the README).
package com.e1c.g5.datalayer.views;

import java.util.List;

/** Stands in for the platform's table view: a table's name, key fields, other fields and indices. */
public interface ITableView {

  String getName();

  List<ViewField> getKeyFields();

  List<ViewField> getFields();

  List<ViewIndex> getIndices();
}
