// Stand-in for the host app runtime (io.dcloud.feature.uniapp), which no registry serves:
// the data a component is declared with in the page; nothing here reads it.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
