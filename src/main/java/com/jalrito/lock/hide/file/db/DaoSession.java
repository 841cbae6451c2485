/*
 * Per-session holder of the three DAOs. It copies the master's DAO configs, gives each copy the
 * chosen identity scope, builds the DAOs on those copies and registers each under its entity
 * class, and the getters return the DAOs built here.
 */
package com.jalrito.lock.hide.file.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding the three DAOs of the schema.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig activeFileDaoConfig;
    private final DaoConfig hideFileDaoConfig;
    private final DaoConfig localFileDaoConfig;

    private final ActiveFileDao activeFileDao;
    private final HideFileDao hideFileDao;
    private final LocalFileDao localFileDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so each session keeps its own identity scope, and initIdentityScope
        // must run before a DAO is built on it.
        activeFileDaoConfig = daoConfigMap.get(ActiveFileDao.class).clone();
        activeFileDaoConfig.initIdentityScope(type);

        hideFileDaoConfig = daoConfigMap.get(HideFileDao.class).clone();
        hideFileDaoConfig.initIdentityScope(type);

        localFileDaoConfig = daoConfigMap.get(LocalFileDao.class).clone();
        localFileDaoConfig.initIdentityScope(type);

        activeFileDao = new ActiveFileDao(activeFileDaoConfig, this);
        hideFileDao = new HideFileDao(hideFileDaoConfig, this);
        localFileDao = new LocalFileDao(localFileDaoConfig, this);

        // Registering maps ActiveFile to its DAO, so the session's generic insert, load and delete
        // calls can find the DAO by entity class.
        registerDao(ActiveFile.class, activeFileDao);
        registerDao(HideFile.class, hideFileDao);
        registerDao(LocalFile.class, localFileDao);
    }

    public ActiveFileDao getActiveFileDao() {
        return activeFileDao;
    }

    public HideFileDao getHideFileDao() {
        return hideFileDao;
    }

    public LocalFileDao getLocalFileDao() {
        return localFileDao;
    }
}
