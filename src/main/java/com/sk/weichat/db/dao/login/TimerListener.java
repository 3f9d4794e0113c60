/*
 * Callback that MachineDao calls with a terminal key each time that key's timer fires.
 */
package com.sk.weichat.db.dao.login;

public interface TimerListener {
    void onFinish(String key);
}
