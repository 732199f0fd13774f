package com.my.mcsocial;

import java.util.HashMap;
import java.util.Map;

/**
 * Open Graph story: action of the app's namespace with its object's properties
 *
 * */
public class MCSOpenGraphRequest {
    public String namespace;
    public String action;
    public Map<String, String> params = new HashMap<String, String>();
}
