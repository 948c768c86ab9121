/*
 * Persistence contract for Zu1 records: list by package, fetch, insert, update and delete by id.
 */
package by.telvavan.dpu.database.repository.pack.zu1;

import by.telvavan.ssf.flk.models.pack.zu1.Zu1;

import java.util.List;

public interface Zu1Repository {
    List<Zu1> getPackage(int ID_PACK);

    void delete(int id);

    Zu1 save(Zu1 entity);

    Zu1 update(Zu1 entity);

    Zu1 findById(int id);
}
