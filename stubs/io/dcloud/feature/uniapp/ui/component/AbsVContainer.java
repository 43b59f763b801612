// Stand-in for the host app runtime (io.dcloud.feature.uniapp), which no registry serves:
// the container a component is placed in; nothing here reads it.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
