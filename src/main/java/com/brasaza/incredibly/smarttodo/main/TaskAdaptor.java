package com.brasaza.incredibly.smarttodo.main;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the main task list. Each row shows the content, the execute time (or the deadline
 * when no execute time is set) with the time left of a paused countdown, the progress and a colour
 * block. In delete state a tap toggles the row's selection; selected rows are drawn activated.
 */
public class TaskAdaptor extends RecyclerView.Adapter<TaskAdaptor.VH> {

    private List<Task> mItems = new ArrayList<>();
    private List<Task> mDeleteTasks = new ArrayList<>();
    private boolean mDeleteState;
    private OnItemListener mOnItemListener;

    public TaskAdaptor(List<Task> items) {
        if (items != null) {
            mItems.addAll(items);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Task task = mItems.get(position);
        holder.mContentText.setText(task.content);
        if (task.executeAt >= 0) {
            holder.mTimeText.setText("执行 " + StringUtil.getExeTimeString(task.executeAt));
        } else {
            holder.mTimeText.setText("截止 " + StringUtil.getDeadlineString(task.deadline));
        }
        if (task.countDownAt > 0 && task.countDownAt < task.duration)
            holder.mTimeText.append(String.format(" 剩余 %02d:%02d", task.countDownAt / 60000, task.countDownAt / 1000 % 60));
        holder.mProgressText.setText(task.state + "/" + task.maxState);
        holder.mColorView.setBackgroundColor(task.getTagColor());
        holder.itemView.setActivated(indexOf(mDeleteTasks, task) >= 0);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        mOnItemListener = onItemListener;
    }

    public boolean isDeleteState() {
        return mDeleteState;
    }

    /**
     * Leaving delete state drops the selection.
     */
    public void setDeleteState(boolean deleteState) {
        mDeleteState = deleteState;
        if (!deleteState) {
            mDeleteTasks.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * The live selection: it changes with the rows selected afterwards.
     */
    public List<Task> getDeleteTasks() {
        return mDeleteTasks;
    }

    public int getDeleteTasksCount() {
        return mDeleteTasks.size();
    }

    public void addDeleteTask(int position) {
        Task task = mItems.get(position);
        if (indexOf(mDeleteTasks, task) < 0) {
            mDeleteTasks.add(task);
        }
        notifyItemChanged(position);
    }

    /**
     * Called once the selected tasks are deleted: their rows go and delete state ends.
     */
    public void clearDeleteTasks() {
        for (Task task : mDeleteTasks) {
            int index = indexOf(mItems, task);
            if (index >= 0) {
                mItems.remove(index);
            }
        }
        mDeleteTasks.clear();
        mDeleteState = false;
        notifyDataSetChanged();
    }

    public Task getTaskFromPosition(int position) {
        return mItems.get(position);
    }

    public void replaceData(List<Task> tasks) {
        mItems = new ArrayList<>();
        if (tasks != null) {
            mItems.addAll(tasks);
        }
        notifyDataSetChanged();
    }

    /**
     * A task with a known id replaces its row. Otherwise it is inserted at the top.
     */
    public void addOrReplaceTask(Task task) {
        if (task == null) {
            return;
        }
        int index = indexOf(mItems, task);
        if (index >= 0) {
            mItems.set(index, task);
            notifyItemChanged(index);
        } else {
            mItems.add(0, task);
            notifyItemInserted(0);
        }
    }

    /**
     * Redraws the row at position with the changed task.
     */
    public void swipeItem(Task task, int position) {
        mItems.set(position, task);
        notifyItemChanged(position);
    }

    public void deleteTask(Task task) {
        int index = indexOf(mItems, task);
        if (index >= 0) {
            mItems.remove(index);
            notifyItemRemoved(index);
        }
        int selected = indexOf(mDeleteTasks, task);
        if (selected >= 0) {
            mDeleteTasks.remove(selected);
        }
    }

    /**
     * Tasks are matched by their local id.
     */
    private static int indexOf(List<Task> tasks, Task task) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).id == task.id) {
                return i;
            }
        }
        return -1;
    }

    class VH extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        View mColorView;
        TextView mContentText;
        TextView mTimeText;
        TextView mProgressText;

        private VH(View itemView) {
            super(itemView);
            mColorView = itemView.findViewById(R.id.view_tag_color);
            mContentText = itemView.findViewById(R.id.text_content);
            mTimeText = itemView.findViewById(R.id.text_time);
            mProgressText = itemView.findViewById(R.id.text_progress);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mColorView.setOnClickListener(this);
        }

        /**
         * In delete state every tap, the colour block's too, toggles the row's selection before
         * onItemClick, so the listener only has to update the title.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || mOnItemListener == null) {
                return;
            }
            Task task = mItems.get(position);
            if (mDeleteState) {
                int selected = indexOf(mDeleteTasks, task);
                if (selected >= 0) {
                    mDeleteTasks.remove(selected);
                } else {
                    mDeleteTasks.add(task);
                }
                notifyItemChanged(position);
                mOnItemListener.onItemClick(position, task);
            } else if (v == mColorView) {
                mOnItemListener.onTiming(position, task);
            } else {
                mOnItemListener.onItemClick(position, task);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && mOnItemListener != null) {
                mOnItemListener.onItemLongClick(position, mItems.get(position));
            }
            return true;
        }
    }

    public interface OnItemListener {
        void onItemClick(int position, Task item);

        void onTiming(int position, Task item);

        void onItemLongClick(int position, Task item);
    }
}
