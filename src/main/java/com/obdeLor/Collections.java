package com.obdeLor;

/**
 * Element of COMUpdateResponse.collection.
 */
public class Collections {
}
