package com.talvidor.crmv.bean;

/** One step of a parcel route as Gson reads it: {context, time}. */
public class KuaiDiBean {
    private String context;
    private String time;

    public String getContext() { return context; }
    public String getTime() { return time; }
}
