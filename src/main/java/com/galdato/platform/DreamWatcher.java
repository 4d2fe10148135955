/*
 * Lets components register to be told when the system dream starts or stops.
 */
package com.galdato.platform;

public interface DreamWatcher {
   void addListener(DreamWatcher.Listener listener);
   void removeListener(DreamWatcher.Listener listener);

   interface Listener {
      void onDreamStarted();
      void onDreamStopped();
   }
}
