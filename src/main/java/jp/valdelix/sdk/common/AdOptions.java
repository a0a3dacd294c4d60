package jp.valdelix.sdk.common;

/**
 * A listener handed to the readiness checks in place of an ad's own listener.
 */
public interface AdOptions extends AdListener {
}
