package by.telvavan.dpu.util;

import java.sql.ResultSet;

/**
 * Маппинг из ResultSet в <T>
 *
 * @param <T> класс объекта
 */
public interface DatabaseObjectMapper<T> {
    /**
     * Called once per row with the cursor already on it; it must not advance it.
     */
    T getObject(ResultSet resultSet) throws Exception;
}
