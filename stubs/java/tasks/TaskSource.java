// Stand-in for Play services' TaskCompletionSource (tasks.TaskSource): the producer side of a Task.
package tasks;

public class TaskSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        if (!task.finish(result, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception exception) {
        if (!task.finish(null, exception)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
