package dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.Action;
import app.common.AppLogger;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Base class for dialog fragments: view/container management, UI component builders.
 * <p>
 * All add*() methods create views in the dialog container.
 */
public class BaseDialogFragment extends DialogFragment {
	/**
	 * -1 marks density as not yet read. The first dpToPx call loads it once for the whole process.
	 */
	private static float density = -1;
	private LinearLayout container;
	private LayoutParamsCache paramsFactory;
	public Context context;
	public View dialogView;
	private boolean firstItem;

	/**
	 * Converts density-independent pixels (dp) to actual pixels (px).
	 */
	public static int dpToPx(float dp) {
		if (density == -1) {
			Resources r = App.getContext().getResources();
			DisplayMetrics metrics = r.getDisplayMetrics();
			density = metrics.density;
		}
		// For example, 8dp at density 2.75 gives 22px, and 10dp at density 1.5 gives 15px.
		return Math.round(dp * density);
	}

	public BaseDialogFragment() {
		super();
		// Each fragment gets its own cache, so shared params are reused only among views of one
		// dialog.
		paramsFactory = new LayoutParamsCache();
		firstItem = true;
	}

	/**
	 * Adds dropdown autocomplete to dialog, triggering on click.
	 */
	public AutoCompleteTextView addAutoComplete(String[] items) {
		final AutoCompleteTextView editText = new AutoCompleteTextView(context);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editText.isPopupShowing()) {
					editText.showDropDown();
				}
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMyActivity(),
				R.layout.auto_complete_item, items);
		editText.setAdapter(adapter);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setBackgroundColor(context.getResources().getColor(R.color.colorButton));
		// This padding is 26 raw pixels, not dp, so it looks smaller on denser screens.
		editText.setPadding(26, 26, 26, 26);
		LinearLayout.LayoutParams layoutParams = LayoutParamsCache.createParams(0, 10,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		container.addView(editText, layoutParams);
		return editText;
	}

	/**
	 * Adds button that executes action on click.
	 */
	public Button addButton(int resId, final Action action) {
		Button btn = new Button(new ContextThemeWrapper(context, R.style.ButtonDark));
		btn.setText(resId);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// action must be non-null. It is run without a check.
				action.run();
			}
		});
		LinearLayout.LayoutParams params = LayoutParamsCache.createParams(0, 0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container.addView(btn, params);
		return btn;
	}

	/**
	 * Adds checkbox with label and initial state.
	 */
	public CheckBox addCheckBox(int resId, boolean checked) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(resId);
		checkBox.setChecked(checked);
		container.addView(checkBox, paramsFactory.getFillWidthParams());
		return checkBox;
	}

	/**
	 * Adds text input field with initial value.
	 */
	public EditText addEditText(String s) {
		EditText editText = new EditText(context);
		editText.setText(s);
		editText.setBackgroundColor(context.getResources().getColor(R.color.colorButton));
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setTextColor(context.getResources().getColor(R.color.colorText));
		editText.setPadding(26, 26, 26, 26);
		LinearLayout.LayoutParams layoutParams = LayoutParamsCache.createParams(0, 10,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		container.addView(editText, layoutParams);
		return editText;
	}

	/**
	 * Adds vertical LinearLayout container for grouping child views.
	 */
	public LinearLayout addLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		container.addView(layout, LayoutParamsCache.createParams(0, 0,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	/**
	 * Adds menu item from string resource that shows the given dialog class on click.
	 */
	public TextView addMenuItemFromRes(int resId, final Class item, final String... args) {
		return addMenuClassItem(App.getString(resId), item, args);
	}

	/**
	 * Adds menu item: a hidden separator (except before the first item), then TextView with click handler.
	 */
	public TextView addMenuItem(String name, View.OnClickListener listener, final String... args) {
		// firstItem makes every item except the first get a separator first. clearContent resets
		// it.
		if (firstItem) {
			firstItem = false;
		} else {
			View separator = new View(context);
			separator.setBackgroundColor(0xff32b5e5);
			// The separator is GONE, so it takes no space. Its height of 2 is in pixels, and only
			// its side margins are in dp.
			separator.setVisibility(View.GONE);
			container.addView(separator, LayoutParamsCache.createParams(20, 0,
					LinearLayout.LayoutParams.MATCH_PARENT, 2));
		}

		TextView v = new TextView(context);
		v.setText(name);
		v.setTextSize(19);
		v.setOnClickListener(listener);
		container.addView(v, paramsFactory.getFillWidthBottomParams());
		return v;
	}

	/**
	 * Adds menu item that instantiates and shows a dialog class when clicked.
	 */
	public TextView addMenuClassItem(String name, final Class item, final String... args) {
		return addMenuItem(name, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// item must have a public no-arg constructor and extend AppDialogFragment.
					// Otherwise the error is logged and nothing is shown.
					Object o = item.newInstance();
					AppDialogFragment.showOnce(getMyActivity(), (AppDialogFragment) o, args);
				} catch (Exception e) {
					AppLogger.errorMessage("MyDialogFragmentElem", "addMenuItem");
				}
			}
		}, args);
	}

	/**
	 * Adds group of mutually exclusive radio buttons with optional callback on selection.
	 */
	public LinkedList<RadioButton> addRadioGroup(final LinkedList<String> list, int sel, final AppDialogFragment.IntListener listener) {
		final LinkedList<RadioButton> radioButtons = new LinkedList<>();
		// A sel at or past the end of the list falls back to the first entry.
		int pos = sel >= list.size() ? 0 : sel;
		// The buttons are not in a RadioGroup, so exclusivity is kept by hand. This holder records
		// the checked index and can be changed from inside the listener.
		final AtomicInteger oldCheckedIndex = new AtomicInteger(pos);
		for (int i = 0; i < list.size(); i++) {
			RadioButton radioButton = new RadioButton(context);
			radioButtons.add(radioButton);
			radioButton.setText(list.get(i));
			if (i == pos)
				radioButton.setChecked(true);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int clicked = radioButtons.indexOf((RadioButton) v);
					int oldChecked = oldCheckedIndex.get();
					if (clicked != oldChecked) {
						radioButtons.get(oldChecked).setChecked(false);
						oldChecked = clicked;
						oldCheckedIndex.set(oldChecked);
						// The listener fires only when a different button is clicked.
						if (listener != null)
							listener.onSelected(oldChecked);
					}
				}
			});
			container.addView(radioButton, LayoutParamsCache.createParams(0, 6,
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return radioButtons;
	}

	/**
	 * Adds seek bar with callback on value change (triggered by user touch).
	 */
	public SeekBar addSeekBar(int progress, final AppDialogFragment.IntListener iListener) {
		SeekBar sb = new SeekBar(context);
		// The progress is set before the listener is attached, so the initial value is not
		// reported. The byUserTouch check also filters programmatic changes.
		sb.setProgress(progress);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean byUserTouch) {
				if (byUserTouch && iListener != null)
					iListener.onSelected(progress);
			}
		});
		container.addView(sb, paramsFactory.getFillWidthTopParams());
		return sb;
	}

	/**
	 * Adds a horizontal LinearLayout with spacer height below previous elements.
	 */
	public LinearLayout addPlainLayout() {
		LinearLayout layout = new LinearLayout(context);
		container.addView(layout, paramsFactory.getSpacerParams());
		return layout;
	}

	/**
	 * Adds dropdown spinner with items, initial selection, and selection callback.
	 */
	public Spinner addSpinner(LinkedList<String> items, int selected, final AppDialogFragment.IntListener listener) {
		Spinner spinner = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (selected < items.size())
			spinner.setSelection(selected);

		// callback triggered only when the selection changes
		final AtomicInteger oldCheckedIndex = new AtomicInteger(selected);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != oldCheckedIndex.get() && listener != null) {
					listener.onSelected(pos);
					oldCheckedIndex.set(pos);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		LinearLayout.LayoutParams spinnerParams = LayoutParamsCache.createParams(20, 8,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the bottom margin keeps its 8dp.
		spinnerParams.topMargin = 0;
		container.addView(spinner, spinnerParams);
		// This gravity applies to the whole container, not just the spinner.
		container.setGravity(Gravity.END);
		return spinner;
	}

	/**
	 * Adds toggle switch with caption, initial state, and callback on toggle.
	 */
	public Switch addSwitch(int textResId, boolean checked, final AppDialogFragment.BoolListener listener) {
		Switch sw = new Switch(context);
		sw.setText(App.getString(textResId));
		// setChecked runs before the listener is attached, so the initial state is not reported.
		sw.setChecked(checked);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// listener must be non-null. Programmatic setChecked calls after this also reach
				// it.
				listener.onToggled(isChecked);
			}
		});
		container.addView(sw, paramsFactory.getFillWidthTopParams());
		return sw;
	}

	/**
	 * Adds empty text view (blank line for spacing).
	 */
	public TextView addEmptyText() {
		return addText("");
	}

	/**
	 * Adds text view from string resource.
	 */
	public TextView addTextRes(int res) {
		return addText(App.getString(res));
	}

	/**
	 * Adds text view with given caption.
	 */
	public TextView addText(String caption) {
		TextView t = new TextView(context);
		t.setText(caption);
		t.setTextSize(16);
		container.addView(t, paramsFactory.getFillWidthParams());
		return t;
	}

	/**
	 * Adds small centered gray text view from string resource.
	 */
	public TextView addSmallText(int resId) {
		TextView t = addTextRes(resId);
		t.setTextSize(12);
		t.setTextColor(Color.GRAY);
		t.setGravity(Gravity.CENTER);
		return t;
	}

	/**
	 * Removes all dialog elements.
	 */
	public void clearContent() {
		// Reset so the next menu item is added without a separator.
		firstItem = true;
		container.removeAllViews();
	}

	/**
	 * Initializes context and dialog view from layout.
	 * Inflates dialog.xml and caches scroll container.
	 */
	public void initViews() {
		// This must run before any add*() call, since container is null until then. Child views
		// use this themed context.
		context = new ContextThemeWrapper(getMyActivity(), R.style.AlertDialogCustom);
		dialogView = View.inflate(getMyActivity(), R.layout.dialog, null);
		container = (LinearLayout) dialogView.findViewById(R.id.dialogScrollLinearLayout);
	}

	/**
	 * Finds dialog button by resource ID and makes its parent visible.
	 */
	public Button findDialogButton(int id) {
		Button b = (Button) dialogView.findViewById(id);
		((View) b.getParent()).setVisibility(View.VISIBLE);
		return b;
	}

	public LinearLayout getContainer() {
		return container;
	}

	/**
	 * Returns hosting activity; falls back to the static MainActivity instance.
	 */
	public Activity getMyActivity() {
		Activity activity = getActivity();
		// The instanceof check also rules out null. If the static instance is null as well, this
		// logs and returns null.
		if (activity != null && activity instanceof MainActivity) {
			return activity;
		}
		if (MainActivity.instance == null)
			AppLogger.errorMessage("TAG", "~getMyActivity " + activity + " " + MainActivity.instance);
		return MainActivity.instance;
	}

	public Button setupButton(int id, int textId, View.OnClickListener listener) {
		Button btn = findDialogButton(id);
		btn.setText(textId);
		if (listener != null)
			btn.setOnClickListener(listener);
		return btn;
	}

	/**
	 * Later add*() calls go into lls. Pass the returned layout back to restore the previous
	 * container.
	 */
	public LinearLayout swapContainer(LinearLayout lls) {
		LinearLayout temp = container;
		container = lls;
		return temp;
	}
}
