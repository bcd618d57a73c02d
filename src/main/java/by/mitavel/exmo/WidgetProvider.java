/*
 * Sets up every home-screen widget instance with a list whose rows come from MyService through a
 * remote adapter, and sends row taps back to this same receiver. onUpdate gives each list a
 * broadcast template with ACTION_OPEN_PAIR, and each row fills in its pair name. onReceive turns
 * that broadcast into a new-task launch of PairActivity, passing the name as "pairName".
 */
package by.mitavel.exmo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import by.mitavel.exmo.service.MyService;

/**
 * Home-screen widget: a list of the favourite pairs served by MyService. Tapping a row opens that
 * pair.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Action of the rows' click template. WidgetViewsFactory fills in "item_position" with the
     * pair name.
     */
    public static final String ACTION_OPEN_PAIR = "by.mitavel.exmo.widget.OPEN_PAIR";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own RemoteViews, its own adapter intent and its own update.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            Intent serviceIntent = new Intent(context, MyService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes each widget's intent distinct, so each gets its own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widgetList, serviceIntent);

            Intent clickIntent = new Intent(context, WidgetProvider.class);
            clickIntent.setAction(ACTION_OPEN_PAIR);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget one shared PendingIntent;
            // the template carries no pair, and each row's fill-in intent adds it.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widgetList, clickPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast, including the widget update ones, goes to the base class, which
        // turns it into calls such as onUpdate.
        if (ACTION_OPEN_PAIR.equals(intent.getAction())) {
            String pairName = intent.getStringExtra("item_position");
            // A tap whose fill-in lacks the extra opens nothing.
            if (pairName != null) {
                Intent pairIntent = new Intent(context, PairActivity.class);
                // A receiver's context has no activity task, so an activity started from here
                // needs the new-task flag.
                pairIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pairIntent.putExtra("pairName", pairName);
                context.startActivity(pairIntent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}
