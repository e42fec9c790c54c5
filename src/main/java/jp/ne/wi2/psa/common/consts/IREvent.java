/*
 * Contract giving each event constant a name string and category label.
 */
package jp.ne.wi2.psa.common.consts;

public interface IREvent {
    String getName();
    String getCategory();
}
