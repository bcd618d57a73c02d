/*
 * Supplies the widget's collection views by handing each intent to a new WidgetViewsFactory with
 * the application context.
 */
package by.mitavel.exmo.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import by.mitavel.exmo.adapters.WidgetViewsFactory;

public class MyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(getApplicationContext(), intent);
    }
}
