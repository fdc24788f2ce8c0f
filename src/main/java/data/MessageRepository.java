package data;

import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.Message;
import com.dalteria.ppm.my.model.MessageDao;

import java.util.List;

/**
 * The stored messages, newest first. The list read from the database is kept until clearCache.
 */
public class MessageRepository {
    private static List<Message> cache;

    public static List<Message> getMessages() {
        if (cache == null) {
            cache = PPMApplication.getDaoSession().getMessageDao().queryBuilder()
                    .orderDesc(MessageDao.Properties.Date).list();
        }
        return cache;
    }

    public static void clearCache() {
        cache = null;
    }
}
