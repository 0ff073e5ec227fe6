/*
 * Thread pool that runs queued Runnables on workers sharing one circular task queue guarded by the
 * pool's monitor. invokeLater enqueues, doubling the array when full, and spawns a worker when
 * queued tasks outnumber idle workers and the maximum allows; each worker waits up to 2.5 seconds
 * for work and exits if none arrives.
 */
package app.binary;

public final class WorkerPool implements Runnable {
   int minThreads;
   int maxThreads;
   int liveThreads;
   int idle;
   int head;
   int tail;
   int queued;
   long ticket;
   long lastRetired;
   Runnable[] tasks;

   public WorkerPool(int minWorkers, int maxWorkers) {
      this.tasks = new Runnable[8];
      this.minThreads = minWorkers;
      this.maxThreads = maxWorkers;

      while(this.liveThreads < minWorkers) {
         this.spawnWorker();
      }

   }

   private void spawnWorker() {
      Thread worker = new Thread(this);
      worker.start();
      ++this.liveThreads;
   }

   public synchronized void invokeLater(Runnable task) {
      if (this.queued == this.tasks.length) {
         Runnable[] newQ = new Runnable[this.tasks.length * 2];

         // Copies in order from head, wrapping around, so the tasks sit at 0..queued-1 afterwards;
         // with length 8 and head 5, old slots 5,6,7,0..4 become 0..7.
         for(int i = 0; i < this.queued; ++i) {
            newQ[i] = this.tasks[(this.head + i) % this.tasks.length];
         }

         this.tasks = newQ;
         this.head = 0;
         this.tail = this.queued;
      }

      this.tasks[this.tail++] = task;
      if (this.tail == this.tasks.length) {
         this.tail = 0;
      }

      ++this.queued;
      if (this.queued > this.idle && this.liveThreads < this.maxThreads) {
         this.spawnWorker();
      }

      this.notify();
   }

   public void run() {
      long start = System.currentTimeMillis();
      long myTicket;
      synchronized(this) {
         // Tickets number workers from 1; a worker whose ticket is at most lastRetired exits on
         // its next loop.
         myTicket = this.ticket += 1L;
      }

      Runnable task;
      while(true) {
         long reqStart = System.currentTimeMillis();
         synchronized(this) {
            if (myTicket <= this.lastRetired) {
               --this.liveThreads;
               break;
            }

            ++this.idle;
            if (this.queued == 0) {
               try {
                  this.wait(2500L);
               } catch (Throwable ignored) {
               }
            }

            --this.idle;
            if (this.queued == 0) {
               // A worker leaves only after a full 2.5-second wait without work; an earlier wake
               // that finds the queue drained sends it round the loop again.
               if (System.currentTimeMillis() - reqStart >= 2500L) {
                  --this.liveThreads;
                  break;
               }
               continue;
            }

            task = this.tasks[this.head];
            this.tasks[this.head++] = null;
            if (this.head == this.tasks.length) {
               this.head = 0;
            }

            --this.queued;
         }

         try {
            // Tasks run outside the lock, and any Throwable they throw is discarded so the worker
            // keeps serving the queue.
            task.run();
         } catch (Throwable ignored) {
         }
      }

      if (this.queued == 0 && this.liveThreads == 0) {
         System.gc();
      }

   }
}
