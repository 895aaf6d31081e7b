/*
 * Runs a flow action that downloads Dropbox files or folders to a device path, and supplies its
 * editor, XML form and equality. At run time execute shows an ongoing notification and starts a
 * background task, which resolves variables, waits for network, loads a session and expands each
 * listed source into sorted entries. The task then copies a single entry straight to the target
 * path, or copies every entry into the target directory, recursing through folders with copyEntry.
 * A CopyListener updates the notification, and the flow context's stop flag is checked both
 * through a Condition and by throwing from onProgress. onFinished removes the notification and
 * reports success, or a wrapped or passed-through error, to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.DropboxFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DropboxDownloadFilesAction extends DropboxAction {

	private static final Logger logger = Logger.getLogger(DropboxDownloadFilesAction.class.getName());

	/**
	 * Raw configured values, which may hold variables resolved on each run; dropboxPathList is
	 * parsed by ListParser, so it can name several sources.
	 */
	private String targetPath = "";
	private String dropboxPathList = "";
	private boolean showProgress = true;

	@Override
	public String getDefaultName(Context context) {
		// Built from the unresolved configured values, so variables show in the name as typed.
		return buildDefaultName(context, dropboxPathList, targetPath);
	}

	/**
	 * Takes the values as arguments so the editor can preview a name from unsaved text.
	 */
	private String buildDefaultName(Context context, String dropboxPathList, String targetPath) {
		return context.getResources().getString(R.string.action_dropbox_download_files_default_name,
				dropboxPathList, targetPath);
	}

	@Override
	public void execute(final Flow flow,
			final FlowContext flowContext,
			final FlowConnection flowConnection,
			final FlowItem flowItem,
			final ExecutionContext executionContext) {
		final ActionManagerService service = executionContext.getActionManager();

		// Before any file has started, the title's placeholder is filled with the "starting"
		// string and the text's placeholder with an empty string.
		String notificationTitle = service.getResources().getString(
				R.string.downloading_notification_title,
				service.getResources().getString(R.string.downloading_notification_starting));
		String notificationText = service.getResources().getString(
				R.string.downloading_notification_content, "");

		NotificationManager mNM = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(service, FlowListActivity.class);
		notificationIntent.putExtra("flow.name", flow.getName());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code and notification id are both getName().hashCode(), so actions with equal
		// names share one slot; FLAG_CANCEL_CURRENT replaces an earlier intent under that code so
		// the flow.name extra is current.
		final PendingIntent pendingIntent = PendingIntent.getActivity(service, getName().hashCode(), notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
		builder.setSmallIcon(R.drawable.ic_stat_clock);
		@SuppressWarnings("deprecation") NotificationCompat.Builder result = builder.setTicker(notificationTitle)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent);
		// Ongoing keeps the user from swiping it away mid-download; only-alert-once stops each
		// progress notify from alerting again.
		result.setOngoing(true);
		result.setOnlyAlertOnce(true);

		final int notificationId = getName().hashCode();

		if (showProgress) {
			// From Android O a notification needs a channel; this one is created with low
			// importance.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationHelper.createNotificationChannel(service, builder, "PROGRESS", service.getString(R.string.notification_channel_progress), null, NotificationManager.IMPORTANCE_LOW, false, false, false);
			}

			mNM.notify(notificationId, builder.build());
		}

		// Failures thrown from doInBackground come back in onFinished, where getResult() is called
		// inside the try whose catch clauses sort them.
		BackgroundTask2 task = new BackgroundTask2() {
			@Override
			public Object doInBackground() throws AuthException, ApiException, IOException {
				downloadFiles();
				return null;
			}

			public void downloadFiles() throws AuthException, ApiException, IOException {
				String resolvedDropboxPathList = VariableResolver.formatWithFlowContext(flowContext, dropboxPathList);
				String resolvedTargetPath = VariableResolver.formatWithFlowContext(flowContext, targetPath);

				// Emptiness is checked after resolution, so a variable that expands to nothing
				// also fails the action.
				if ("".equals(resolvedDropboxPathList)) {
					throw new ActionException(
							service.getResources().getString(R.string.path_on_server_must_not_be_empty));
				}
				if ("".equals(resolvedTargetPath)) {
					throw new ActionException(
							service.getResources().getString(R.string.target_path_must_not_be_empty));
				}

				ArrayList<String> dropboxPaths = ListParser.parseLine(resolvedDropboxPathList);

				// Waits up to 10000 ms for a network before giving up.
				if (!NetworkUtils.waitForNetwork(service, 10000L)) {
					throw new ActionException(service.getString(R.string.network_not_available));
				}

				DropboxClient dropboxClient = loadSession(executionContext);

				ArrayList<DropboxFile> sourceFiles = new ArrayList<>();
				for (String dropboxPath : dropboxPaths) {
					dropboxPath = dropboxPath.trim();
					// An empty entry, such as the middle one in "/a,,/b", fails the whole action;
					// because all sources are resolved before any copy, nothing has been
					// downloaded yet.
					if ("".equals(dropboxPath)) {
						throw new ActionException(service.getResources().getString(
								R.string.source_path_list_must_not_be_empty));
					}

					// Dropbox paths must be absolute: "docs/a.txt" is rejected, "/docs/a.txt" is
					// accepted.
					if (!dropboxPath.startsWith("/")) {
						throw new ActionException(service.getResources().getString(
								R.string.path_must_be_absolute, dropboxPath));
					}

					ArrayList<DropboxFile> resolvedSourceFiles = resolveSourceFiles(dropboxClient, dropboxPath);
					Collections.sort(resolvedSourceFiles, new Comparator<DropboxFile>() {
						@Override
						public int compare(DropboxFile o1, DropboxFile o2) {
							return o1.getName().compareTo(o2.getName());
						}
					});
					sourceFiles.addAll(resolvedSourceFiles);
				}

				CopyListener copyListener = new CopyListener() {

					@Override
					public void onFileStart(VirtualFile source) {
						// copyEntry passes the device target file here, so the notification shows
						// the local path shortened to 35 characters.
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(flow, DropboxDownloadFilesAction.this) + " File started " + source);
						}

						if (showProgress) {
							String notificationTitle = service.getResources().getString(
									R.string.downloading_notification_title,
									"");
							String notificationText = service.getResources().getString(
									R.string.downloading_notification_content,
									PathUtils.abbreviatePath(source, 35));

							builder.setContentTitle(notificationTitle);
							builder.setContentText(notificationText);
							builder.setContentIntent(pendingIntent);
							mNM.notify(notificationId, builder.build());
						}
					}

					@Override
					public void onProgress(VirtualFile source, int percent) {
						if (showProgress) {
							String notificationTitle = service.getResources().getString(
									R.string.downloading_notification_title,
									percent + "%");
							String notificationText = service.getResources().getString(
									R.string.downloading_notification_content,
									source.getName());

							builder.setContentTitle(notificationTitle);
							builder.setContentText(notificationText);
							builder.setContentIntent(pendingIntent);
							mNM.notify(notificationId, builder.build());
						}

						// Throwing from inside the copy aborts the current file at once;
						// onFinished passes this exception to the flow unchanged.
						if (flowContext.isStopped()) {
							throw new StopRequestedException("stop requested by user");
						}
					}
				};

				// Checked before each entry so a stop skips every remaining file and folder.
				Condition cancelCondition = new Condition() {
					@Override
					public boolean isMet() {
						return flowContext.isStopped();
					}
				};

				VirtualFile targetFile = new VirtualFile(resolvedTargetPath);

				// Chooses between copying one entry onto the target path itself and copying every
				// entry into the target as a directory.
				if (shouldCopyAsFile(sourceFiles, targetFile)) {
					DropboxFile sourceFile = sourceFiles.get(0);
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, LogFormatter.format(flow, DropboxDownloadFilesAction.this) + " Copy " + sourceFile.getPathDisplay() + " to " + targetFile);
					}
					copyEntry(service, dropboxClient, sourceFile, targetFile, cancelCondition, copyListener);
				} else {
					// mkdirs also creates missing parents; an empty source list still ends up with
					// this directory created and nothing copied.
					if (!targetFile.exists()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(flow, DropboxDownloadFilesAction.this) + " Creating target directory " + targetFile);
						}
						FileUtils.mkdirs(targetFile);
					}

					for (DropboxFile sourceFile : sourceFiles) {
						if (cancelCondition.isMet()) {
							break;
						}
						// Each source becomes a child named after its Dropbox name, so two sources
						// with the same name map to the same device file.
						VirtualFile deviceFile = new VirtualFile(targetFile, sourceFile.getName());
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, LogFormatter.format(flow, DropboxDownloadFilesAction.this) + " Copy " + sourceFile.getPathDisplay() + " to " + deviceFile);
						}
						copyEntry(service, dropboxClient, sourceFile, deviceFile, cancelCondition, copyListener);
					}
				}
			}

			@Override
			protected void onFinished() {
				try {
					if (showProgress) {
						// Removed before the result is examined, so the notification goes away on
						// success, stop and failure alike.
						mNM.cancel(notificationId);
					}
					getResult();
					flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, DropboxDownloadFilesAction.this, null, executionContext);
				} catch (ApiException e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxDownloadFilesAction.this) + " Dropbox unlinked. Please Login to Dropbox in the actions settings page.", e);
					}
					flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, DropboxDownloadFilesAction.this,
							new ActionException(executionContext.getActionManager().getString(R.string.dropbox_is_not_accessible_please_grant_access), e), executionContext);
				} catch (StopRequestedException e) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, LogFormatter.format(flow, DropboxDownloadFilesAction.this), e);
					}
					flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, DropboxDownloadFilesAction.this, e, executionContext);
				} catch (Throwable e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxDownloadFilesAction.this), e);
					}
					flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, DropboxDownloadFilesAction.this,
							new ActionException(e.getMessage(), e), executionContext);
				}
			}
		};

		task.start();
	}

	// A single non-folder source is written to the target path itself when that path is free or an existing file.
	private static boolean shouldCopyAsFile(ArrayList<DropboxFile> sourceFiles, VirtualFile targetFile) {
		// Zero or several sources always go to directory mode.
		if (sourceFiles.size() != 1) {
			return false;
		}

		DropboxFile sourceFile = sourceFiles.get(0);
		// When the target is missing even a single folder takes this path: copyEntry then creates
		// the target as a folder and fills it, so "/photos" to "/sdcard/x" yields
		// /sdcard/x/<children>, not /sdcard/x/photos.
		if (!targetFile.exists()) {
			return true;
		} else {
			return !sourceFile.isFolder() && targetFile.isFile();
		}
	}

	public static ArrayList<DropboxFile> resolveSourceFiles(DropboxClient dropboxClient, String sourcePath)
			throws AuthException, ApiException, IOException {
		ArrayList<DropboxFile> sourceFiles = new ArrayList<>();
		// A trailing slash selects everything inside the folder.
		if (sourcePath.endsWith("/")) {
			sourcePath = sourcePath + "*";
		}
		if (GlobUtils.containsWildcard(sourcePath)) {
			String dirPath = PathUtils.getParentPath(sourcePath);
			String pattern = GlobUtils.globToRegex(PathUtils.getFileName(sourcePath));
			for (DropboxFile entry : dropboxClient.listFolder(dirPath)) {
				if (entry.getName().matches(pattern)) {
					sourceFiles.add(entry);
				}
			}
		} else {
			// Without a wildcard the exact path's metadata is fetched and every returned entry is
			// kept.
			sourceFiles.addAll(Arrays.asList(dropboxClient.getMetadata(sourcePath)));
		}
		return sourceFiles;
	}

	private static void copyEntry(ActionManagerService service,
			final DropboxClient dropboxClient,
			final DropboxFile sourceFile,
			final VirtualFile targetFile,
			Condition cancelCondition,
			CopyListener copyListener)
					throws AuthException, ApiException, IOException {
		// Checked on entry and again per child, so a stop request ends the recursion without
		// starting new downloads.
		if (!cancelCondition.isMet()) {
			if (sourceFile.isFolder()) {
				if (!targetFile.exists()) {
					// mkdir, not mkdirs, is enough here because the caller has already created or
					// chosen the parent.
					FileUtils.mkdir(targetFile);
				}
				// Each child is copied under the local folder with its own name; entries that are
				// neither folder nor file are skipped.
				for (DropboxFile subSourceFile : dropboxClient.listFolder(Preconditions.requireNonNull(sourceFile.getPathDisplay()))) {
					if (!cancelCondition.isMet()) {
						copyEntry(service, dropboxClient, subSourceFile, new VirtualFile(targetFile,
								subSourceFile.getName()), cancelCondition, copyListener);
					} else {
						break;
					}
				}
			} else if (sourceFile.isFile()) {
				// Reported before the download stream is opened, so the notification names the
				// file even while the request is pending.
				copyListener.onFileStart(targetFile);
				InputStream inputStream = dropboxClient.download(Preconditions.requireNonNull(sourceFile.getPathDisplay()));
				try {
					// The nested finally blocks close the output and then the input even when the
					// copy or opening the output throws.
					OutputStream outputStream = targetFile.openOutputStream(false);
					try {
						// The source size is passed so the helper can turn bytes copied into the
						// percent given to onProgress.
						FileUtils.copyWithProgress(inputStream, outputStream, targetFile, sourceFile.getSize(), cancelCondition, copyListener);
					} finally {
						FileUtils.close(outputStream);
					}
				} finally {
					FileUtils.close(inputStream);
				}
			}
		}
	}

	@Override
	public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean writeUniqueData)
			throws IOException {
		// Tags written here must match the names readXml compares against, or the values are lost
		// on reload.
		serializer.startTag("", "useDefaultName");
		serializer.text(String.valueOf(useDefaultName));
		serializer.endTag("", "useDefaultName");

		serializer.startTag("", "name");
		serializer.text(name);
		serializer.endTag("", "name");

		serializer.startTag("", "targetPath");
		serializer.text(targetPath);
		serializer.endTag("", "targetPath");

		serializer.startTag("", "dropboxPathList");
		serializer.text(dropboxPathList);
		serializer.endTag("", "dropboxPathList");

		serializer.startTag("", "showProgress");
		serializer.text(String.valueOf(showProgress));
		serializer.endTag("", "showProgress");
	}

	@Override
	public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
		// Holds the element whose text is being read; it is cleared at each end tag so whitespace
		// between elements is not assigned to any field.
		String tagName = null;

		while (true) {
			// Reads until the enclosing "action" end tag or the document end; unknown tags are
			// ignored and fields without a tag keep their defaults.
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				if (tagName != null) {
					if ("useDefaultName".equals(tagName)) {
						// parseBoolean gives false for anything other than "true", ignoring case,
						// so a missing or malformed value turns the option off.
						useDefaultName = Boolean.parseBoolean(text);
					} else if ("name".equals(tagName)) {
						name = text;
					} else if ("targetPath".equals(tagName)) {
						targetPath = text;
					} else if ("dropboxPathList".equals(tagName)) {
						dropboxPathList = text;
					} else if ("showProgress".equals(tagName)) {
						showProgress = Boolean.parseBoolean(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("action".equals(parser.getName())) {
					return;
				}
				tagName = null;
				break;
			}
		}
	}

	@Override
	public void createEditorView(ActionActivity actionActivity, ViewGroup parent, ActionConfig actionConfig) {
		LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(R.layout.action_dropbox_download_files, parent);

		final Button dropboxAuthenticationButton = (Button) parent.findViewById(R.id.dropbox_authentication_button);
		final EditText targetPathEditText = (EditText) parent.findViewById(R.id.target_path_edit_text);
		final Button targetFilePickerButton = (Button) parent.findViewById(R.id.target_file_picker_button);
		final EditText dropboxPathListEditText = (EditText) parent.findViewById(R.id.dropbox_path_list_edit_text);
		final Button dropboxFilePickerButton = (Button) parent.findViewById(R.id.dropbox_file_picker_button);
		final CheckBox showProgressNotificationCheckBox = (CheckBox) parent.findViewById(R.id.show_progress_notification_check_box);

		// An existing action of this type prefills the fields; otherwise the editor starts empty
		// with progress shown, matching the field defaults.
		if (actionConfig instanceof DropboxDownloadFilesAction) {
			DropboxDownloadFilesAction originalAction = (DropboxDownloadFilesAction) actionConfig;
			targetPathEditText.setText(originalAction.targetPath);
			dropboxPathListEditText.setText(originalAction.dropboxPathList);
			showProgressNotificationCheckBox.setChecked(originalAction.showProgress);
		} else {
			targetPathEditText.setText("");
			dropboxPathListEditText.setText("");
			showProgressNotificationCheckBox.setChecked(true);
		}

		ScriptHelper.attach(actionActivity.getApplicationContext(), targetPathEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), dropboxPathListEditText);

		// Recomputes the suggested name on every edit of either path field.
		SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				actionActivity.setDefaultName(buildDefaultName(
						actionActivity,
						dropboxPathListEditText.getText().toString(),
						targetPathEditText.getText().toString()));
			}
		};
		targetPathEditText.addTextChangedListener(textWatcher);
		dropboxPathListEditText.addTextChangedListener(textWatcher);

		targetFilePickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(actionActivity, FilePickerActivity.class);
				intent.putExtra("selectedFile", targetPathEditText.getText().toString());
				intent.putExtra("selectDirectories", true);

				// Request code 9 marks the device target picker, which also allows directories;
				// onActivityResult uses the code to pick the field to fill.
				ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
			}
		});

		dropboxFilePickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While verified is false the Dropbox picker is not opened and the user is asked
				// to authenticate first.
				if (!verified) {
					Toast.makeText(actionActivity, R.string.dropbox_authentication_request_label, Toast.LENGTH_LONG)
					.show();
				} else {
					Intent intent = new Intent(actionActivity, DropboxFilePickerActivity.class);
					String selectedDropboxFiles = dropboxPathListEditText.getText().toString();
					if (!"".equals(selectedDropboxFiles.trim())) {
						// Only the last list entry is passed, so the picker opens at the most
						// recently added source.
						intent.putExtra("selectedFile", ListParser.lastField(selectedDropboxFiles));
					}
					intent.putExtra("selectDirectories", true);

					// Request code 10 marks the Dropbox source picker.
					ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 10);
				}
			}
		});

		dropboxAuthenticationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startOAuth(actionActivity);
			}
		});

		// Token verification is attempted only when credentials are already stored.
		if (hasStoredCredentials(actionActivity)) {
			verifyToken(actionActivity, dropboxAuthenticationButton, dropboxFilePickerButton);
		}

		actionActivity.setDefaultName(buildDefaultName(
				actionActivity,
				dropboxPathListEditText.getText().toString(),
				targetPathEditText.getText().toString()));
	}

	@Override
	public void onActivityResult(ActionActivity actionActivity, ViewGroup actionEditor, int requestCode, int resultCode, Intent data) {
		// A device pick replaces the target path outright.
		if (resultCode == Activity.RESULT_OK && requestCode == 9) {
			if (data != null) {
				String targetPath = data.getStringExtra("selectedFile");
				if (targetPath != null) {
					EditText targetPathEditText = (EditText) actionEditor.findViewById(R.id.target_path_edit_text);
					targetPathEditText.setText(targetPath);
				}
			}
		} else if ((resultCode == Activity.RESULT_OK) && (requestCode == 10)) {
			if (data != null) {
				String targetPath = data.getStringExtra("selectedFile");
				if (targetPath != null) {
					EditText dropboxPathListEditText = (EditText) actionEditor.findViewById(R.id.dropbox_path_list_edit_text);
					String currentText = dropboxPathListEditText.getText().toString();
					// A list ending in a comma gets the escaped pick appended: "/a.txt," plus "/b"
					// gives "/a.txt,/b", while "/a.txt" is replaced by "/b"; appending keeps the
					// raw text, so space after the comma stays.
					if (currentText.trim().endsWith(",")) {
						dropboxPathListEditText.setText(currentText + ListParser.escape(targetPath));
					} else {
						dropboxPathListEditText.setText(ListParser.escape(targetPath));
					}
				}
			}
		}
	}

	@Override
	public void readEditorView(ViewGroup actionView) {
		// Copies the editor's current values into the fields; nothing is validated until execute
		// resolves them.
		EditText dropboxPathListEditText = (EditText) actionView.findViewById(R.id.dropbox_path_list_edit_text);
		dropboxPathList = dropboxPathListEditText.getText().toString();
		EditText targetPathEditText = (EditText) actionView.findViewById(R.id.target_path_edit_text);
		targetPath = targetPathEditText.getText().toString();
		CheckBox showProgressNotificationCheckBox = (CheckBox) actionView.findViewById(R.id.show_progress_notification_check_box);
		showProgress = showProgressNotificationCheckBox.isChecked();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Superclass state is compared first, then the three fields of this action.
		if (!super.equals(o)) return false;

		DropboxDownloadFilesAction that = (DropboxDownloadFilesAction) o;

		if (showProgress != that.showProgress) return false;
		if (!dropboxPathList.equals(that.dropboxPathList)) return false;
		return targetPath.equals(that.targetPath);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Uses the same fields as equals so equal actions hash alike.
		result = 31 * result + targetPath.hashCode();
		result = 31 * result + dropboxPathList.hashCode();
		result = 31 * result + (showProgress ? 1 : 0);
		return result;
	}

	@Override
	public boolean matchesFilter(StringMatcher stringMatcher) {
		// Filters on the name and the raw, unresolved path values.
		return stringMatcher.matches(getName(), dropboxPathList, targetPath);
	}
}
