package com.talvidor.crmv.model;

/** A record kept in a local store (see BaseDBStore). */
public class BaseModel {
}
