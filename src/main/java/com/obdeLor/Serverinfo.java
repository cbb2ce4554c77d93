/*
 * setServerInfo turns each one into a JSON object with keys ip and port.
 */
package com.obdeLor;

/**
 * One decode server: its address and port.
 */
public class Serverinfo {
    public String szIP;
    public int nPort;
}
