package com.talvidor.crmv.model;

import java.util.List;

/** A page of notify/list as Gson reads it: the notifications in "data". */
public class MessageModel {
    private List<DataBean> data;

    public List<DataBean> getData() { return data; }

    /** One notification: subject, content, read flag and creation time. */
    public static class DataBean {
        private String subject;
        private String content;
        private boolean isRead;
        private String dateCreated;

        public String getSubject() { return subject; }
        public String getContent() { return content; }
        public boolean isIsRead() { return isRead; }
        public String getDateCreated() { return dateCreated; }
    }
}
