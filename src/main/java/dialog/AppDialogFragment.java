package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.HashSet;

import app.common.Action;
import app.common.AppLogger;
import app.controls.ScreenOffHint;
import app.core.EventDispatcher;
import app.core.EventType;
import app.event.EventDialog;
import ui.dialogs.ErrorReportDialog;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

public class AppDialogFragment extends BaseDialogFragment
{
	/**
	 * This holds the tags of dialogs shown through showOnce and not yet dismissed. It is static,
	 * so it is shared by all instances.
	 */
	private static HashSet<String> openTags = new HashSet<>();
	public AlertDialog.Builder builder;
	private boolean nonCancelable = false;
	private volatile boolean destroyed = false;

	public static void dismissByClass(Activity activity, Class clazz) {
		Fragment f = findFragment(activity, clazz);
		if (f != null) {
			((AppDialogFragment)f).dismiss();
		}
	}

	public static void dismissAll(Activity activity) {
		dismissAllExcept(activity, null);
	}

	public static void dismissAllExcept(Activity activity, String tag) {
		try {
			for (String s : openTags) {
				// The kept tag is skipped here and re-added after the clear, so it stays tracked.
				if (s.equals(tag))
					continue;
				Fragment f = activity.getFragmentManager().findFragmentByTag(s);
				if (f != null)
					((AppDialogFragment)f).dismiss();
			}
		} catch (Exception e) {
			AppLogger.error("MyDialogFragment", "~dismissAll", e);
		}
		// The set is cleared after the loop rather than edited while iterating. It is cleared even
		// if a dismiss threw.
		openTags.clear();
		if (tag != null)
			openTags.add(tag);
	}

	public static Fragment findFragment(Activity activity, Class clazz) {
		// Tags have the form className + "_" + suffix. The trailing "_" stops a prefix like
		// "a.Foo_" from matching tags of "a.FooBar".
		String cn = clazz.getName() + "_";
		for (String s : openTags) {
			if (s.startsWith(cn)) {
				Fragment f = activity.getFragmentManager().findFragmentByTag(s);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	public static boolean hasOpenDialogs() {
		return openTags.size() > 0;
	}

	public static void showOnce(Activity activity, AppDialogFragment dialog, String... args) {
		try {
			String cn = dialog.getClass().getName();
			// EventDialog gets a unique time-based prefix, so no existing tag matches it and
			// several can be open at once. Every other class shows at most one instance.
			if (cn.equals(EventDialog.class.getName())) {
				cn += "_" + System.nanoTime();
			}
			cn += "_";
			for (String s : openTags) {
				if (s.startsWith(cn))
					return;
			}
			String tag = cn + System.nanoTime();
			// The tag is registered before show(). onCreate and onStart dismiss any instance whose
			// tag is absent from openTags.
			openTags.add(tag);
			Bundle bundle = new Bundle();
			bundle.putStringArray("params", args);
			dialog.setArguments(bundle);
			dialog.show(activity.getFragmentManager(), tag);
		} catch (Exception e) {
			AppLogger.error("MyDialogFragment", "~show " + dialog.toString(), e);
		}
	}

	public static void showDefault(Activity activity, String... args) {
		Bundle bundle = new Bundle();
		bundle.putStringArray("params", args);
		DialogFragment d = new ErrorReportDialog();
		d.setArguments(bundle);
		// Recorded in openTags like the others, or onCreate would dismiss it at once.
		openTags.add(ErrorReportDialog.class.getName());
		d.show(activity.getFragmentManager(), ErrorReportDialog.class.getName());
	}

	public static void showIfNoneOpen(Activity activity, AppDialogFragment dialog, String... args) {
		// The dialog is shown only when no tracked dialog is open. Otherwise the request is
		// silently dropped.
		if (openTags.size() == 0) {
			showOnce(activity, dialog, args);
		}
	}

	/**
	 * Creates AlertDialog with dialog view, title, and action buttons.
	 *
	 * @param titleResId string resource ID for title (0 to skip)
	 * @param okId string resource ID for positive button (0 to skip)
	 * @param okAction handler for positive button (null to just dismiss)
	 * @param noId string resource ID for negative button (0 to skip)
	 * @param noAction handler for negative button (null to just dismiss)
	 */
	public AlertDialog createDialogRes(int titleResId, int okId, final Action okAction, int noId, final Action noAction) {
		return createDialog(titleResId != 0 ? App.getString(titleResId) : null, okId, okAction, noId, noAction);
	}

	/**
	 * Creates dialog with Close (dismisses all dialogs) and Back buttons.
	 */
	public AlertDialog createCloseDialog(String title) {
		return createDialog(title, R.string.close, new Action() {
			@Override
			public void run() {
				// Close dismisses this dialog, then every tracked dialog.
				dismiss();
				dismissAll(getMyActivity());
			}
		}, R.string.back, null);
	}

	/**
	 * Creates close dialog with custom title resource.
	 */
	public AlertDialog createCloseDialogRes(int titleId) {
		return createCloseDialog(App.getString(titleId));
	}

	public AlertDialog createDialog(String title, int okId, final Action okAction, int noId, final Action noAction) {
		if (title != null) {
			TextView titleView = (TextView) dialogView.findViewById(R.id.dialogTitleTextView);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
		if (okId != 0) {
			setupButton(R.id.dialogPositiveButtons, okId, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action runs before the dialog is dismissed.
					if (okAction != null)
						okAction.run();
					dismiss();
				}
			});
		}
		if (noId != 0) {
			setupButton(R.id.dialogNegativeButtons, noId, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (noAction != null)
						noAction.run();
					dismiss();
				}
			});
		}
		AlertDialog dialog = builder.create();
		// hide standard title in favor of our dialogTitle
		Window window = dialog.getWindow();
		if (window != null) {
			// requestFeature has to precede the dialog's content being installed, which happens
			// when it is shown. That is why it follows create() here.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void notifyEngine(String msg) {
		sendMessage(msg, null);
	}

	public void sendMessage(String message, EventType eventType, Object... args) {
		Activity activity = getMyActivity();
		if (activity != null) {
			EventDispatcher m = ((MainActivity) activity).getServiceChannel();
			if (m != null) {
				// A null eventType means finish(message) instead of post. notifyEngine relies on
				// this.
				if (eventType == null)
					m.finish(message);
				else
					m.post(message, eventType, args);
			} else
				AppLogger.errorMessage("MyDialogFragment", "~messagesHandler null");
		}
	}

	public void makeNonCancelable() {
		setCancelable(false);
		nonCancelable = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An instance whose tag is not in openTags is dismissed at once. This includes one
		// restored by the FragmentManager while the set no longer holds its tag.
		if (!openTags.contains(getTag())) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		initViews();
		builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
		// builder and dialogView exist only after this runs, and createDialog depends on both.
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The field is volatile, so isDestroyed sees this write from any thread.
		destroyed = true;
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		String tag = getTag();
		if (tag != null) {
			// Removing the tag keeps openTags in step with what is on screen and lets showOnce
			// open this class again.
			openTags.remove(tag);
			ScreenOffHint.markInteraction();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			if (!openTags.contains(getTag())) {
				dismiss();
			}
			else if (nonCancelable) {
				// getDialog() exists only from this point on, so the outside-touch setting is
				// applied here rather than in makeNonCancelable.
				getDialog().setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			AppLogger.error("MyDialogFragment", "~onStart " + getTag(), e);
		}
	}

	public interface IntListener {
		void onSelected(int pos);
	}

	public interface BoolListener {
		void onToggled(boolean checked);
	}
}
