package com.dalteria.ppm.my.model;

import d9.d_2;

import e9.a_2;

import java.util.Map;

import org.greenrobot.greendao.c_2;

public class DaoSession extends c_2 {

    private final a_2 messageDaoConfig;

    private final MessageDao messageDao;

    public DaoSession(org.greenrobot.greendao.database.a_2 db, d_2 type,
            Map<Class<? extends org.greenrobot.greendao.a_2<?, ?>>, a_2>
            daoConfigMap) {
        super(db);

        // The type below is set on this session's clone, not on the master's map entry; get
        // returns null and clone throws if MessageDao was never registered.
        messageDaoConfig = daoConfigMap.get(MessageDao.class)
                .clone();
        messageDaoConfig.f(type);

        messageDao = new MessageDao(messageDaoConfig, this);

        registerDao(Message.class, messageDao);
    }

    public void clear() {
        messageDaoConfig.b();
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

}
