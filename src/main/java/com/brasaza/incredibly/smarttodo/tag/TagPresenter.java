/*
 * Drives the tag screen by reading and writing tags through TagStore, pushing changes to the Bmob
 * cloud, and telling the bound TagContract.View what to show. Loading, counting and visibility
 * saves run on RxJava's io scheduler, with view updates moved back to the main thread. Creating
 * and renaming use a MaterialDialog input whose positive button checks the text. Deleting a tag
 * removes it and its tasks, notifies and reviews locally, then deletes their cloud copies, and
 * each cloud failure is written to SyncStore as a Sync record.
 */
package com.brasaza.incredibly.smarttodo.tag;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.UpdateListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.SyncStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

class TagPresenter implements TagContract.Presenter
{
	/*要将TagContract.View自己传进来，自行绑定*/
	private TagContract.View mView;

	/**
	 * The view is kept for the presenter's whole life; every result path below reports to it.
	 */
	public TagPresenter(TagContract.View view)
	{
		mView = view;
	}

	/**
	 * Counting runs on the io thread and the text is set on the main thread. pair.first is
	 * completed and pair.second is the total, e.g. 3 and 5 give "已完成(3)/总数(5)". Any error shows
	 * zeros. A result is dropped once the view has been bound to another tag.
	 */
	public static void prepareStatistic(final TextView statisticText, final Tag item)
	{
		// The callbacks compare this marker by reference, so a rebind with any other Tag object,
		// even one with the same id, drops the stale text.
		statisticText.setTag(item);
		Observable.just(statisticText.getContext())
				.subscribeOn(Schedulers.io())
				.map(new Func1<Context, String>()
				{
					@Override
					public String call(Context context)
					{
						TaskStore taskStore = TaskStore.getInstance();
						Pair<Integer, Integer> pair = taskStore.getCountByTag(context, item);
						return "已完成(" + String.valueOf(pair.first) + ")/总数(" + String.valueOf(pair.second) + ")";
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>()
				{
					@Override
					public void call(String result)
					{
						if (statisticText.getTag() == item)
						{
							statisticText.setText(result);
						}
					}
				}, new Action1<Throwable>()
				{
					@Override
					public void call(Throwable throwable)
					{
						if (statisticText.getTag() == item)
						{
							statisticText.setText("已完成(0)/总数(0)");
						}
					}
				});
	}

	/**
	 * 修改Tag的名字，要修改到相应的列表
	 * */
	@Override
	public void changeTagName(final Context context, final Tag item, final int position)
	{
		String prefill = item == null ? "" : item.name;

		new MaterialDialog.Builder(context)
				.title(R.string.create_new_tag)
				.autoDismiss(false)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input(context.getResources().getString(R.string.create_tag_hint), prefill, new MaterialDialog.InputCallback()
				{
					// The text is read from the EditText in onPositive, so this callback does
					// nothing.
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input)
					{

					}
				})
				.positiveText(R.string.create)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						String name = dialog.getInputEditText().getText().toString();
						if (TextUtils.isEmpty(name))
							Toast.makeText(context, "输入为空", Toast.LENGTH_SHORT).show();
						else
						{
							item.name = name;

							// The local row is saved before the cloud push, and the view is then
							// told which position to redraw.
							TagStore.getInstance().updateSafely(context, item);
							TagStore.getInstance().pushRemote(context, item);
							mView.showItem(item, position);
							dialog.dismiss();
						}
					}
				})
				.show();
	}

	@Override
	public void loadAllTags(Context context)
	{
		Observable.just(context)
				.subscribeOn(Schedulers.io())
				.map(new Func1<Context, List<Tag>>()
				{
					@Override
					public List<Tag> call(Context context)
					{
						return TagStore.getInstance().loadAllForList(context);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<List<Tag>>()
				{
					@Override
					public void call(List<Tag> list)
					{
						mView.showTags(list);
					}
				}, new Action1<Throwable>()
				{
					@Override
					public void call(Throwable throwable)
					{
						// On error the view receives null; TagAdaptor.replaceData ignores null, so
						// a view that forwards to it keeps its old rows.
						mView.showTags(null);
					}
				});
	}

	@Override
	public void addNewTag(final Context context)
	{
		new MaterialDialog.Builder(context)
				.title(R.string.create_new_tag)
				.autoDismiss(false)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input(context.getResources().getString(R.string.create_tag_hint), null, new MaterialDialog.InputCallback()
				{
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input)
					{

					}
				})
				.positiveText(R.string.create)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						String name = dialog.getInputEditText().getText().toString();
						if (TextUtils.isEmpty(name))
							Toast.makeText(context, "输入为空", Toast.LENGTH_SHORT).show();
						else
						{
							// The dialog closes before the duplicate check, so a duplicate name is
							// reported by toast after it is gone.
							dialog.dismiss();

							// A tag found under exactly this name means nothing is created.
							Tag item = TagStore.getInstance().loadByName(context, name);

							if (item == null)
							{
								item = new Tag(name, false);

								TagStore.getInstance().updateSafely(context, item);
								TagStore.getInstance().pushRemote(context, item);

								mView.addItem(item);
							}
							else
							{
								Toast.makeText(context, "该标签已经存在", Toast.LENGTH_SHORT).show();
							}
						}
					}
				})
				.show();
	}

	@Override
	public void deleteItem(final Context context, final Tag item, final int position)
	{
		// The row is removed first, so the list changes before the store and cloud work below run.
		mView.deleteItem(item, position);

		//先删除本地，然后删除云端，如果不成功，就加入同步记录
		final TagStore tagStore = TagStore.getInstance();
		tagStore.deleteById(context, item.id);
		// Clears this tag's entries in SyncStore; if the cloud delete fails, a fresh Sync is
		// written back below.
		SyncStore.getInstance().deleteTagById(context, item.id);

		// Only a tag with a cloud object id is deleted remotely.
		if(!TextUtils.isEmpty(item.getObjectId()))
		{
			item.delete(item.getObjectId(), new UpdateListener()
			{
				@Override
				public void done(BmobException e)
				{
					if (e != null)
					{
						// On failure updateAt is stamped with the current time and a Sync built
						// with the true flag is stored for the tag.
						item.updateAt = System.currentTimeMillis();
						Sync sync = TagStore.getSync(item, true);

						SyncStore.getInstance().updateSafely(context, sync);
					}
				}
			});
		}

		/*删除Task、Notify和Review*/
		final TaskStore taskStore = TaskStore.getInstance();
		final NotifyStore notifyStore = NotifyStore.getInstance();
		final ReviewStore reviewStore = ReviewStore.getInstance();

		/*两部分，一部分是本地删除，一部分是云端删除*/
		List<Task> taskList = taskStore.loadByTag(context, item.id);

		if ((taskList == null || taskList.size() == 0))
		{
			//没有Task的话, 就不可能有Notify
		}
		else
		{
			// The tasks were loaded before this delete, so their ids and object ids are still
			// known for the loop below.
			taskStore.deleteByTag(context, item.id);
			/*删除完也是用批量操作*/
			final List<BmobObject> taskToDelete = new ArrayList<>();
			final List<BmobObject> notifyToDelete = new ArrayList<>();
			final List<BmobObject> reviewsToDelete = new ArrayList<>();
			for (Task task : taskList)
			{
				SyncStore.getInstance().deleteTaskById(context, task.id);
				// Only items with an object id go into the cloud batches; the same rule holds for
				// notifies and reviews.
				if (!TextUtils.isEmpty(task.getObjectId()))
					taskToDelete.add(task);

				//删除
				List<Notify> notifies = notifyStore.loadAllByTaskId(context, task.id);
				// Notifies and reviews are likewise loaded before their local delete so their
				// object ids survive.
				notifyStore.deleteByTaskId(context, task.id);
				SyncStore.getInstance().deleteNotifyByTaskId(context, task.id);
				for(Notify notify : notifies)
				{
					if(!TextUtils.isEmpty(notify.getObjectId()))
						notifyToDelete.add(notify);
				}

				List<Review> reviews = reviewStore.loadByTaskId(context, task.id);
				reviewStore.deleteByTaskId(context, task.id);
				SyncStore.getInstance().deleteReviewByTaskId(context, task.id);
				for(Review review : reviews)
				{
					if(!TextUtils.isEmpty(review.getObjectId()))
						reviewsToDelete.add(review);
				}
			}

			// Runs once, after every task's notifies have been deleted locally.
			Loader.prepareNotifies(context);

			//第一步：TaskToDelete
			new BmobBatch().deleteBatch(taskToDelete).doBatch(new QueryListListener<BatchResult>()
			{
				@Override
				public void done(List<BatchResult> list, BmobException e)
				{
					// Results are matched to taskToDelete by index, so result i belongs to the
					// i-th task sent; for example, three tasks with only the second failing store
					// one Sync, for that task.
					if (e == null)
					{
						for(int i=0; i<list.size(); i++)
						{
							Task task = (Task)taskToDelete.get(i);
							BatchResult result = list.get(i);
							if(!result.isSuccess())
							{
								//某个删除失败，加入同步记录
								Sync sync = TaskStore.getSync(task, true);
								SyncStore.getInstance().updateSafely(context, sync);
							}
						}
					}
					else
					{
						// When the whole batch fails, every task that was sent gets a Sync record.
						for(BmobObject bmobObject : taskToDelete)
						{
							Task task = (Task)bmobObject;
							Sync sync = TaskStore.getSync(task, true);
							SyncStore.getInstance().updateSafely(context, sync);
						}
					}
				}
			});


			//第二步，notifyToDelete
			new BmobBatch().deleteBatch(notifyToDelete).doBatch(new QueryListListener<BatchResult>()
			{
				@Override
				public void done(List<BatchResult> list, BmobException e)
				{
					// Same per-index matching as the task batch, with Sync records built by
					// NotifyStore.getSync.
					if (e == null)
					{
						for(int i=0; i<list.size(); i++)
						{
							Notify notify = (Notify)notifyToDelete.get(i);
							BatchResult result = list.get(i);
							if(!result.isSuccess())
							{
								//某个删除失败，加入同步记录
								Sync sync = NotifyStore.getSync(notify, true);
								SyncStore.getInstance().updateSafely(context, sync);
							}
						}
					}
					else
					{
						for(BmobObject bmobObject : notifyToDelete)
						{
							Notify notify = (Notify)bmobObject;
							Sync sync = NotifyStore.getSync(notify, true);
							SyncStore.getInstance().updateSafely(context, sync);
						}
					}
				}
			});

			//第三步,review
			new BmobBatch().deleteBatch(reviewsToDelete).doBatch(new QueryListListener<BatchResult>()
			{
				@Override
				public void done(List<BatchResult> list, BmobException e)
				{
					// Same per-index matching again, with Sync records built by
					// ReviewStore.getSync.
					if (e == null)
					{
						for(int i=0; i<list.size(); i++)
						{
							Review review = (Review)reviewsToDelete.get(i);
							BatchResult result = list.get(i);
							if(!result.isSuccess())
							{
								//某个删除失败，加入同步记录
								Sync sync = ReviewStore.getSync(review, true);
								SyncStore.getInstance().updateSafely(context, sync);
							}
						}
					}
					else
					{
						for(BmobObject bmobObject : reviewsToDelete)
						{
							Review review = (Review)bmobObject;
							Sync sync = ReviewStore.getSync(review, true);
							SyncStore.getInstance().updateSafely(context, sync);
						}
					}
				}
			});
		}
	}

	@Override
	public void toggleItemVisibility(final Context context, final Tag item, final int position)
	{
		// startAt is taken on the calling thread, so the logged time includes the wait for the io
		// thread as well as the store work.
		final long startAt = System.currentTimeMillis();
		Observable.just(context)
				.subscribeOn(Schedulers.io())
				.subscribe(new Action1<Context>()
				{
					@Override
					public void call(Context context)
					{
						// A tag without an object id first goes through refreshObjId, before the
						// local save and cloud push.
						if(TextUtils.isEmpty(item.getObjectId()))
							TagStore.getInstance().refreshObjId(context, item);
						// The item is stored as passed and this method does not change isHide, so
						// any change to it must already be on the item; the view is not updated
						// here.
						TagStore.getInstance().updateSafely(context, item);
						TagStore.getInstance().pushRemote(context, item);
						long diff = System.currentTimeMillis() - startAt;
						Log.i(Const.TAG, "toggleItemVisibility: " + diff);
					}
				});
	}
}
