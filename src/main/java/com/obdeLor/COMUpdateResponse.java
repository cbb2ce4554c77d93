/*
 * Plain result holder with a success flag, a message and a list of Collections entries.
 */
package com.obdeLor;

import java.util.ArrayList;

public class COMUpdateResponse
{

    public ArrayList<Collections> collection;
    public boolean success;
    public String message;
}
