/*
 * Contract for objects that accept a URL through moveInternalURL.
 */
package jp.ne.wi2.psa.presentation;

public interface IMovable {
    void moveInternalURL(String url);
}
