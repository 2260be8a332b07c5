/*
 * Declares an empty client class with no fields or methods.
 */
package com.zw.bridge.net;

public class MeltaZaSocketClient {

}
