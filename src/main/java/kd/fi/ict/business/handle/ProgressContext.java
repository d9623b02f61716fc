/*
 * Progress of long tasks (pulling data, automatic check, no-difference check), kept per task id:
 * the overall bar ("all": percent and tip), the current unit's slice ("wrap": base percent, share
 * of one unit and tip), the finished/completed/cancel flags, and the results of the units done.
 * Setters of the overall bar and the flags return the context so calls can be chained. Readers
 * poll it through ProcessUtils. Unset percents read 0, unset tips "".
 */
package kd.fi.ict.business.handle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;
    private final Map<String, TaskProgress> tasks = new ConcurrentHashMap<>();
    private final List<ProgressResult> results = new ArrayList<>();

    /** The values of one task. */
    private static class TaskProgress implements Serializable {
        private static final long serialVersionUID = 1L;
        private volatile int allProgress;
        private volatile String allProgressTip = "";
        private volatile int wrapProgress;
        private volatile int wrapSingleProgress;
        private volatile String wrapProgressTip = "";
        private volatile boolean finished;
        private volatile boolean completed;
        private volatile boolean cancel;

        @Override
        public String toString() {
            return "{all=" + allProgress + ", allTip=" + allProgressTip + ", wrap=" + wrapProgress
                    + ", wrapSingle=" + wrapSingleProgress + ", wrapTip=" + wrapProgressTip
                    + ", finished=" + finished + ", completed=" + completed + ", cancel=" + cancel + '}';
        }
    }

    private TaskProgress task(String taskId) {
        return tasks.computeIfAbsent(taskId, k -> new TaskProgress());
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getAllProgress(String taskId) {
        return task(taskId).allProgress;
    }

    public ProgressContext setAllProgress(String taskId, int percent) {
        task(taskId).allProgress = percent;
        return this;
    }

    public ProgressContext setAllProgressTip(String taskId, String tip) {
        task(taskId).allProgressTip = tip;
        return this;
    }

    public int getWrapProgress(String taskId) {
        return task(taskId).wrapProgress;
    }

    public void setWrapProgress(String taskId, int percent) {
        task(taskId).wrapProgress = percent;
    }

    public int getWrapSingleProgress(String taskId) {
        return task(taskId).wrapSingleProgress;
    }

    public void setWrapSingleProgress(String taskId, int percent) {
        task(taskId).wrapSingleProgress = percent;
    }

    public String getWrapProgressTip(String taskId) {
        return task(taskId).wrapProgressTip;
    }

    public void setWrapProgressTip(String taskId, String tip) {
        task(taskId).wrapProgressTip = tip;
    }

    public boolean isFinished(String taskId) {
        return task(taskId).finished;
    }

    public ProgressContext setFinished(String taskId, boolean finished) {
        task(taskId).finished = finished;
        return this;
    }

    public boolean isCompleted(String taskId) {
        return task(taskId).completed;
    }

    public ProgressContext setCompleted(String taskId, boolean completed) {
        task(taskId).completed = completed;
        return this;
    }

    public boolean isCancel(String taskId) {
        return task(taskId).cancel;
    }

    /**
     * Asks the task to stop; the running work looks at isCancel between batches.
     */
    public ProgressContext setCancel(String taskId, boolean cancel) {
        task(taskId).cancel = cancel;
        return this;
    }

    /**
     * Keeps the result of a finished unit.
     */
    public void addResult(ProgressResult result) {
        synchronized (results) {
            results.add(result);
        }
    }

    public List<ProgressResult> getResults() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    @Override
    public String toString() {
        return "ProgressContext{taskId=" + taskId + ", tasks=" + tasks + ", results=" + getResults() + '}';
    }
}
