/*
 * Subclasses JPush's common service as-is, adding no behavior.
 */
package com.prinoto.ehrapp.kayangehr;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
