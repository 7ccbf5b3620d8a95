package com.cyderix.obd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

class MtdLocation {
    private final String TAG = "motordataobd.location";
    /**
     * Every check that sees no request in the last period raises the counter; five checks without
     * requests, about 20 seconds, stop GPS updates.
     */
    private final int navStopCheckInterval = 4000;      // период проверки таймера автоостанова навигации (мс)
    private final int navStopTimerMaxCnt = 5;           // количество проверок до автоостанова навигации (5*4000 = 20 сек)
    private int navStopTimerCounter;    // счетчик - сколько раз проверка фиксировала отсутствие запросов на получение координат за последние 4 сек
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    private Handler mUpdateTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so creating a second instance replaces the owner used by every instance.
     */
    private static MotordataELM motordataElm;

    public MtdLocation(MotordataELM me) {
        motordataElm = me;
    }


    /**
     * Запрос последних сохраненных координат у геолокашки
     *
     * @return строка в формате JSON
     */
    public String getLastLocation() {
        // проверка на права доступа к геолокации
        if ((ContextCompat.checkSelfPermission(motordataElm.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(motordataElm.getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Without both fine and coarse permission an empty JSON object is returned and GPS is
            // never started: the GPS provider needs fine permission.
            return "{}";
        }
        // получили запрос координат - значит обнуляем счетчик автоостанова
        navStopTimerCounter = 0;
        // если не запрашивали GPS ранее,то запросить
        if(locationManager == null) {
            // Updates start only on the first request after creation or after the auto-stop
            // released the manager; that same call starts the single stop-check chain.
            locationManager = (LocationManager) motordataElm.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);            // создаем менеджер геолокации
            locationListener = new LocationListener() {         // создаем слушателя изменений координат
                @Override
                public void onLocationChanged(Location location) {}
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };
            // Запрашиваем обновления координат с частотой 0 сек, перемещением 0 метров
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            // Запустить проверку таймера остановки навигации
            mUpdateTimeHandler.postDelayed(mUpdateTimeTask, navStopCheckInterval);
        }
        // пробуем получить последние сохраненные координаты
        // формируем json
        JSONObject obj_out = new JSONObject();
        try {
            // On the first request the last known fix can still be missing, giving an empty
            // object.
            if(locationManager != null) {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(lastLocation != null) {
                    obj_out.put("latitude", lastLocation.getLatitude());
                    obj_out.put("longitude", lastLocation.getLongitude());
                    if(lastLocation.hasAltitude()) obj_out.put("altitude", lastLocation.getAltitude());
                    // Speed is reported in m/s and converted to km/h, so 10 m/s becomes 36.0.
                    if(lastLocation.hasSpeed()) obj_out.put("speed", lastLocation.getSpeed()*3.6);
                }
            }
        } catch (JSONException unused) {}
        // A JSON error leaves whatever fields were already added.
        return obj_out.toString();
    }


    /**
     * Проверка автоостанова навигации
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Runs on the main looper; reaching the limit ends the repeat chain, and nulling the
        // manager lets the next getLastLocation call start updates and a new chain.
        @SuppressLint("MissingPermission")
        public void run() {
            // Проверяем счетчик неактивности
            if (navStopTimerCounter>=navStopTimerMaxCnt) {
                // Счетчик превысил число попыток неактивности>=5 раз
                if(locationManager != null) {
                    if(locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;
                    }
                    locationManager = null;
                }
            } else {
                // Счетчик неактивности меньше 5
                // Увеличиваем счетчик неактивности
                navStopTimerCounter++;
                // Запускаем слушатель обратно через 4 секунды
                mUpdateTimeHandler.postDelayed(mUpdateTimeTask, navStopCheckInterval);
            }
        }
    };

}
