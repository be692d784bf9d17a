package com.talvidor.crmv.extra;

public class MyIdea {
}
