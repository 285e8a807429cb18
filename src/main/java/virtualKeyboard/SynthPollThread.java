/*
 * Runs a background loop that passes the shared panel's pending requests to its MIDI sink: reset
 * and all-notes-off flags, queued short messages, and a voice-statistics query about every 500 ms
 * whose answer drives the panel's voice meter. The thread sets the panel's running flag while
 * looping, clears it on exit, and stops once stopRequested is true. A pass does nothing unless the
 * sink exists, is connected and is not busy. A ProtocolException in any step is printed and the
 * loop goes on.
 */
package virtualKeyboard;

import javax.sound.midi.ShortMessage;

import app.midi.PacketFlags;
import app.midi.ProtocolException;
import app.midi.sysex.OtherDataList;
import app.midi.sysex.Property;
import app.midi.sysex.PropertyBlock;

final class SynthPollThread extends Thread {
   private SynthControlPanel keyboard;
   
   SynthPollThread(SynthControlPanel keyboard, String threadName) {
      super(threadName);
      this.keyboard = keyboard;
   }
   
   @Override
   public final void run() {
      
      // Set before the loop so the panel can see the thread is active; it is cleared only after
      // stopRequested ends the loop.
      keyboard.running = true;
      
      // Starting the clock now puts the first statistics query about 500 ms after start rather
      // than on the first pass.
      long lastPropertyQueryTime = System.currentTimeMillis();
      
      while (!keyboard.stopRequested) {
         
         if (keyboard.midiSink != null &&
            keyboard.midiSink.isConnected() &&
            !keyboard.midiSink.isBusy()) {
            
            if (keyboard.resetPressed) {
               // The flag is cleared before sending, so a press during the send is handled on the
               // next pass; a failed send is not retried.
               keyboard.resetPressed = false;
               
               try {
                  keyboard.midiSink.waitUntilReady(5000);
                  keyboard.midiSink.addProperty(Property.resetInstrument);
                  
                  // Unlike the statistics query below, no reply is awaited after this control
                  // packet.
                  keyboard.midiSink.sendPacket(false, 0, PacketFlags.WITH_CONTROL, false);
               }
               catch (ProtocolException e) {
                  e.printStackTrace();
               }
            }
            if (keyboard.allNotesOffPressed) {
               keyboard.allNotesOffPressed = false;
               
               try {
                  keyboard.midiSink.waitUntilReady(5000);
                  keyboard.midiSink.addProperty(Property.allNotesOff);
                  
                  keyboard.midiSink.sendPacket(false, 0, PacketFlags.WITH_CONTROL, false);
               }
               catch (ProtocolException e) {
                  e.printStackTrace();
               }
            }
            
            if (!keyboard.messageQueue.isEmpty()) {
               
               try {
                  
                  // Every queued message is batched into one packet, including any added while
                  // this loop drains the queue.
                  while (!keyboard.messageQueue.isEmpty()) {
                     ShortMessage m = keyboard.messageQueue.poll();
                     
                     keyboard.midiSink.addMessage(m, 0);
                  }
                  keyboard.midiSink.waitUntilReady(5000);
                  keyboard.midiSink.sendPacket(false, 0, PacketFlags.DEFAULT, false);
                  
                  try {
                     Thread.sleep(10);
                  }
                  catch (InterruptedException e) { }
               }
               catch (ProtocolException e) {
                  e.printStackTrace();
               }
            } //end event handling
            
            // Example: with the last query at t=1000 ms, the first pass that queries again is at
            // t=1501 ms or later.
            if (System.currentTimeMillis() - lastPropertyQueryTime > 500) {
               try {
                  
                  // -1 marks a count as not reported; a non-numeric value also resets it to -1.
                  int maxTotalVoiceCount = -1;
                  int maxUsedVoiceCount = -1;
                  boolean lowPolyphony = false;
                  
                  keyboard.midiSink.waitUntilReady(5000);
                  keyboard.midiSink.addProperty(Property.maxVoiceStatisticsRequest);
                  keyboard.midiSink.sendPacket(true, 5000, PacketFlags.WITH_CONTROL, true);
                  
                  keyboard.midiSink.waitForReply(5000);
                  OtherDataList payloads = keyboard.midiSink.getLastReply().getPayloads();
                  
                  PropertyBlock block;
                  // Only the first payload item is parsed; with no payloads or a failed parse both
                  // counts stay -1 and the meter is cleared.
                  if (payloads != null && payloads.getItemCount() > 0 && (block = PropertyBlock.parse(payloads.getItem(0))) != null) {
                     for (Property p : block.getProperties()) {
                        if ("$MaxTotalVoiceCount".equals(p.name)) {
                           try {
                              maxTotalVoiceCount = Integer.parseInt(p.value);
                           }
                           catch (NumberFormatException ex) {
                              maxTotalVoiceCount = -1;
                           }
                        }
                        else if ("$MaxUsedVoiceCount".equals(p.name)) {
                           try {
                              maxUsedVoiceCount = Integer.parseInt(p.value);
                           }
                           catch (NumberFormatException ex) {
                              maxUsedVoiceCount = -1;
                           }
                        }
                        else if ("$LowPolyphony".equals(p.name)) {
                           try {
                              // Any non-zero integer sets low polyphony; an unparseable value
                              // leaves it false.
                              if (Integer.parseInt(p.value) != 0) {
                                 lowPolyphony = true;
                              }
                           }
                           catch (NumberFormatException ex) {
                              ;
                           }
                        }
                     }
                  }
                  
                  // Commit runs after the reply is read, whether or not a property block was
                  // found.
                  keyboard.midiSink.commit();
                  
                  // Both counts are needed: used 12 and total 64 give value 12, maximum 64 and
                  // text "12 / 64".
                  if (maxTotalVoiceCount != -1 && maxUsedVoiceCount != -1) {
                     keyboard.voiceMeter.setVertical(lowPolyphony);
                     keyboard.voiceMeter.setMaximum(maxTotalVoiceCount);
                     keyboard.voiceMeter.setValue(maxUsedVoiceCount);
                     keyboard.voiceMeter.setText(maxUsedVoiceCount + " / " + maxTotalVoiceCount);
                  }
                  else {
                     keyboard.voiceMeter.setValue(0);
                     keyboard.voiceMeter.setText("");
                  }
               }
               catch (ProtocolException e) {
                  e.printStackTrace();
               }
               // The time is reset even after a failure, so a failed query is retried about 500 ms
               // later rather than on every pass.
               lastPropertyQueryTime = System.currentTimeMillis();
            }
         }
         
         //short pause between polls
         try {
            // Interrupts are ignored here, so only stopRequested ends the loop.
            Thread.sleep(5);
         }
         catch (InterruptedException e) { }
      }
      keyboard.running = false;
   }
   
}
