/*
 * Callback asked to delete the pending orders for executed alerts.
 */
package by.mitavel.exmo.storage;

import by.mitavel.exmo.data.Alert;

import java.util.ArrayList;

public interface PendingOrdersListener {
    void deletePendingOrders(ArrayList<Alert> executedAlerts);
}
