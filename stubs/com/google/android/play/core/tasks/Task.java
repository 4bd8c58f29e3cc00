// Stand-in for Play Core's Task, which no registry here serves: a task that is complete and successful
// from the start.
package com.google.android.play.core.tasks;

public final class Task<ResultT> {

    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        // Calls the listener before returning, where Play Core posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
