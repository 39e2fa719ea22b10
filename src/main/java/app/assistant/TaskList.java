/*
 * A list of assistant tasks that also creates new tasks at its end.
 */
package app.assistant;

import java.util.ArrayList;

/**
 * The tasks of the assistant (tasks element), in the order they were read.
 */
public class TaskList extends ArrayList<AssistantTask> {

    /**
     * Adds a new task with its defaults and returns it.
     */
    public AssistantTask addTask() {
        // Appended last, so the task's index is the list's size before the call.
        AssistantTask task = new AssistantTask();
        add(task);
        return task;
    }
}
