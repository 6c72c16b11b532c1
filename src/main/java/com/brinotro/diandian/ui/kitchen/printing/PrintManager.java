/*
 * Turns orders and tickets into print tasks and routes each one by menu category, check-bill
 * printer or default printer into per-address queues in PrintQueues. One PrinterWorker thread per
 * printer takes that printer's tasks, urgent queue first, and retries each task until it prints.
 * After a print, onTaskPrinted records which items were printed, optionally sets their state, and
 * notifies the optional callback. The constructor loads settings, re-queues stored tasks, and then
 * starts workers from the stored printer records.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import android.util.Pair;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.logic.sync.OrderService;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.diandian.ui.kitchen.KitchenPrinterSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PrintManager {
    /**
     * Shared with every PrinterWorker: enqueueTask offers into these queues and workers take from
     * them by printer address.
     */
    public final PrintQueues taskQueues;
    public final KitchenPrinterSettings settings;
    private final ConcurrentHashMap<String, PrinterWorker> workers;
    private final LocalCacheStore database;

    public interface PrintCallback {
        void onTaskDone(PrinterConfig printerConfig, int messageId);

        void onBatchComplete(boolean autoSetMenuDoing);
    }

    MyApp app;
    /**
     * May stay null, and every use checks for that, so printing works without a listener.
     */
    public PrintCallback callback;

    public PrintManager(MyApp myApp) {
        this.app = myApp;
        database = myApp.dataStore;
        taskQueues = new PrintQueues();
        workers = new ConcurrentHashMap<>();
        this.settings = new KitchenPrinterSettings(database);
        this.settings.loadSettings();
        // Stored tasks are queued before reloadPrinters starts workers. They wait in their address
        // queues until a worker for that address takes them.
        restorePendingTasks();
        reloadPrinters();
    }

    public final void clearWorkers() {
        if (workers != null) {
            for (PrinterWorker printerWorker : workers.values()) {
                // Workers read this flag only between steps, so a stopped worker may finish its
                // current attempt or one-second sleep before its thread exits.
                printerWorker.stopped = true;
            }
            workers.clear();
        }
    }

    private PrinterConfig findPrinter(String menuName) {
        Dish menu = MenuCache.instance.getMenuByName(menuName);
        PrinterConfig printerConfig = null;
        if (menu != null) {
            printerConfig = this.settings.getPrinterForCategory(menu.categoryId);
        }
        // Unknown menu names and unmapped categories fall back to defaultPrinter, which may itself
        // be null.
        return printerConfig == null ? this.settings.defaultPrinter : printerConfig;
    }

    /**
     * Items already marked printed in the database are skipped. This lets a restored OrderPrintJob
     * be split again after a restart without reprinting finished items.
     */
    private void splitByPrinter(OrderPrintJob job) {
        if (settings.printMenuStyle == 1) {
            // One ticket per printer, holding all unprinted items routed to it
            HashMap<String, Pair<PrinterConfig, List<CachedOrder.BillItem>>> map = new HashMap<>();
            for (CachedOrder.BillItem item : job.items) {
                // Items whose printer resolves to null are silently left out and get no ticket.
                if (!database.isMenuPrinted(item.id)) {
                    PrinterConfig printer = findPrinter(item.name);
                    if (printer != null) {
                        // Grouping is keyed by printer address. For example, items A and B routed
                        // to address X and item C routed to Y give two KitchenMenuTicket tasks,
                        // one holding A and B and one holding C.
                        Pair<PrinterConfig, List<CachedOrder.BillItem>> pair = map.get(printer.address);
                        List<CachedOrder.BillItem> items;
                        if (pair != null) {
                            items = pair.second;
                        } else {
                            items = new ArrayList<>();
                            map.put(printer.address, new Pair<>(printer, items));
                        }
                        items.add(item);
                    }
                }
            }
            for (Map.Entry<String, Pair<PrinterConfig, List<CachedOrder.BillItem>>> entry : map.entrySet()) {
                Pair<PrinterConfig, List<CachedOrder.BillItem>> value = entry.getValue();
                enqueueTask(new KitchenMenuTicket(job.orderId, job.tableName, job.orderNo, job.waiter,
                        job.customerName, job.phone, job.address, job.createTime, value.second), value.first, false);
            }
        } else {
            // One ticket per unprinted item
            for (CachedOrder.BillItem item : job.items) {
                if (!database.isMenuPrinted(item.id)) {
                    // Routing goes through enqueueForPrinter, so an item with no resolvable
                    // printer is dropped there.
                    enqueueForPrinter(new ItemTicket(job.orderId, job.tableName, job.createTime, item), item.name, false);
                }
            }
        }
    }

    private void notifyError(PrinterConfig config, int messageId) {
        if (callback != null) {
            callback.onTaskDone(config, messageId);
        }
    }

    /**
     * Runs on the worker thread after a print succeeds or the task was already printed. Any
     * exception in the bookkeeping is printed and swallowed, and onBatchComplete still fires.
     */
    private void onTaskPrinted(PrintTask task) {
        boolean autoSetMenuDoing = settings.autoSetMenuDoing;
        try {
            switch (task.getType()) {
                case PrintTask.TaskType.MENU: {
                    KitchenMenuTicket kitchenMenuTicket = (KitchenMenuTicket) task;
                    // With autoSetMenuDoing on, each printed item gets the pair (id, 2), and all
                    // pairs go out in a single setItemsState call for the ticket's order.
                    ArrayList<Pair<String, Integer>> list = new ArrayList<>();
                    for (CachedOrder.BillItem item : kitchenMenuTicket.items) {
                        database.markMenuPrinted(item.id);
                        if (autoSetMenuDoing) {
                            list.add(new Pair<>(item.id, Integer.valueOf(2)));
                        }
                    }
                    if (autoSetMenuDoing) {
                        new OrderService(database).setItemsState(kitchenMenuTicket.orderId, list);
                    }
                    break;
                }
                case PrintTask.TaskType.ITEM: {
                    ItemTicket itemTicket = (ItemTicket) task;
                    database.markMenuPrinted(itemTicket.item.id);
                    if (autoSetMenuDoing) {
                        OrderService orderService = new OrderService(database);
                        String orderId = itemTicket.orderId;
                        String itemId = itemTicket.item.id;
                        ArrayList<Pair<String, Integer>> list = new ArrayList<>();
                        list.add(new Pair<>(itemId, Integer.valueOf(2)));
                        orderService.setItemsState(orderId, list);
                    }
                    break;
                }
                // MENU and ITEM tasks do not reach this branch. Every other task type has its
                // stored PrintTask row deleted by job id, so it is not restored again on the next
                // start.
                default:
                    database.cacheDbHelper.getWritableDatabase().delete("PrintTask", "ID=?", new String[]{task.getJobId()});
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onBatchComplete(autoSetMenuDoing);
        }
    }

    /**
     * A null printerConfig drops the task without queuing it. If offerJob is interrupted, the
     * exception is printed and the task is lost.
     */
    private void enqueueTask(PrintTask task, PrinterConfig printerConfig, boolean urgent) {
        if (printerConfig != null) {
            // A Bluetooth printer without a worker under its address gets one here, and that
            // worker's thread starts at once.
            if (printerConfig.type == Printer.PrinterType.BLUETOOTH_PRINTER && !workers.containsKey(printerConfig.address)) {
                workers.put(printerConfig.address, new PrinterWorker(printerConfig));
            }
            try {
                PrintQueues queues = this.taskQueues;
                String address = printerConfig.address;
                if (urgent) {
                    PrintQueues.offerJob(queues.urgentJobsByKey, address, task);
                } else {
                    PrintQueues.offerJob(queues.jobsByKey, address, task);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void enqueueForPrinter(PrintTask task, String menuName, boolean urgent) {
        // A null menuName routes the task to the default printer.
        enqueueTask(task, (menuName != null) ? findPrinter(menuName) : settings.defaultPrinter, urgent);
    }

    /**
     * Does nothing unless printMenu is set. The whole job is saved after splitting so that
     * restorePendingTasks can split it again if the app restarts before every item prints.
     */
    public final void submitOrder(CachedOrder order, List<CachedOrder.BillItem> itemList) {
        if (settings.printMenu) {
            OrderPrintJob job = new OrderPrintJob(order, itemList);
            splitByPrinter(job);
            saveTask(job);
        }
    }

    public final void saveTask(PrintTask task) {
        database.saveTask(task);
    }

    /**
     * Stops and discards every current worker, then starts one worker per stored printer record of
     * type 0, but only when menu or check-bill printing is enabled. It always returns true.
     */
    public final boolean reloadPrinters() {
        clearWorkers();
        if (settings.printMenu || settings.printCheckBill) {
            List<SyncRecord> records = database.loadMiscByType(0);
            for (SyncRecord record : records) {
                com.brinotro.diandian.model.Printer pt = com.brinotro.diandian.model.Printer.fromRecord(record);
                workers.put(pt.recordId, new PrinterWorker(new PrinterConfig(pt)));
            }
        }
        return true;
    }

    /**
     * Re-queues stored tasks by type. DEFAULT_PRINTER tasks go urgent to the default printer,
     * ORDER_SLIP tasks go to the check-bill printer, and unknown types are ignored.
     */
    public final boolean restorePendingTasks() {
        boolean z;
        try {
            for (PrintTask printTask : database.loadTasks()) {
                switch (printTask.getType()) {
                    case PrintTask.TaskType.ORDER:
                        splitByPrinter((OrderPrintJob) printTask);
                        break;
                    case PrintTask.TaskType.REFUND:
                        enqueueForPrinter(printTask, ((RefundTicket) printTask).item.name, false);
                        break;
                    case PrintTask.TaskType.DISH:
                        enqueueForPrinter(printTask, ((DishTicketTask) printTask).item.name, false);
                        break;
                    case PrintTask.TaskType.DEFAULT_PRINTER:
                        enqueueForPrinter(printTask, null, true);
                        break;
                    case PrintTask.TaskType.ORDER_SLIP:
                        enqueueTask(printTask, this.settings.checkBillPrinter, false);
                        break;
                    default:
                        break;
                }
            }
            z = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Tasks queued before the exception stay queued. The false result only reports that
            // the loop did not finish.
            z = false;
        }
        return z;
    }

    /**
     * Queues an order slip only when check-bill printing is on and a printer is set. Unlike
     * submitOrder, the task is not passed to saveTask here.
     */
    public final void printItems(CachedOrder order, List<CachedOrder.BillItem> list) {
        PrinterConfig printerConfig = this.settings.checkBillPrinter;
        if (this.settings.printCheckBill && printerConfig != null) {
            enqueueTask(new OrderSlipJob(order, list), printerConfig, false);
        }
    }

    final class PrinterWorker implements Runnable {
        private PrinterConfig config;
        boolean stopped = false;

        /**
         * Starting the thread in the constructor means every PrinterWorker begins polling as soon
         * as it is created.
         */
        protected PrinterWorker(PrinterConfig config) {
            this.config = config;
            new Thread(this).start();
        }

        @Override
        public final void run() {
            while (!stopped) {
                try {
                    PrintQueues queues = taskQueues;
                    String address = this.config.address;
                    // The urgent queue is checked first, so an urgent task for this address goes
                    // ahead of any normal one. When both queues are empty, the worker sleeps one
                    // second before checking again.
                    PrintTask task = PrintQueues.takeJob(queues.urgentJobsByKey, address, false);
                    if (task == null) {
                        task = PrintQueues.takeJob(queues.jobsByKey, address, true);
                    }
                    if (task != null && task.cancelled) {
                        // Cancelled from the pending print list: dropped unprinted.
                        continue;
                    }
                    if (task == null) {
                        Thread.sleep(1000);
                        continue;
                    }
                    Printer printer = null;
                    HashMap<String, Object> map = new HashMap<>();
                    int times = 0;
                    // Retry the task until it prints or the worker is stopped
                    while (!stopped) {
                        try {
                            printer = PrintUtils.createPrinter(app, this.config);
                            map.put("try_print_times", times);
                            times++;
                            // A task flagged alreadyPrinted skips the printer and goes straight to
                            // the printed bookkeeping. A successful print breaks out before the
                            // sleep.
                            if (task.alreadyPrinted || task.print(printer, map)) {
                                onTaskPrinted(task);
                                break;
                            }
                        } catch (PrinterException e3) {
                            // PrinterException is reported as out of paper, IOException as an I/O
                            // error, and anything else as unknown. All three lead to another
                            // attempt.
                            notifyError(this.config, R.string.printer_error_nopaper);
                        } catch (IOException e4) {
                            notifyError(this.config, R.string.printer_error_ioexception);
                        } catch (Exception e5) {
                            notifyError(this.config, R.string.printer_error_unknown);
                        } finally {
                            if (printer != null) {
                                printer.reset();
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e6) {
                        }
                    }
                } catch (Exception e7) {
                    e7.printStackTrace();
                }
            }
        }
    }
}
