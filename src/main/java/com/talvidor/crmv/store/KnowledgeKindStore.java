package com.talvidor.crmv.store;

import com.talvidor.crmv.util.UrlUtil;

/** The knowledge base categories: the whole tree from knowledgeKind/all in one array. */
public class KnowledgeKindStore extends TreeStore {
    public KnowledgeKindStore() {
        super("knowledgeKind", UrlUtil.getUrl("knowledgeKindAll"));
    }
}
