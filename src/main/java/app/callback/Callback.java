package app.callback;

/**
 * The result is a plain Object, so callers must cast it to the type the task produces.
 */
public interface Callback {
    /**
     * 任务类
     */
    interface Task{

        /**
         * 执行逻辑
         */
        Object compute();
    }

    /**
     * 处理任务
     */
    Object handle(Task task);
}
