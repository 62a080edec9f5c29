/*
 * Runs firmware updates through the library's DfuBaseService, whose progress notifications point
 * to MainActivity.
 */
package de.evvifen.meshcoresolarota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class MeshCoreDfuService extends DfuBaseService {
  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    return MainActivity.class;
  }
}
