/*
 * Wizard page that collects a server host, port and description and turns them into a
 * MonitorConnection. Class-level static fields hold the last values shown or entered. The
 * constructor seeds them from a connection being edited, and createControl copies them into the
 * widgets. Besides the per-field validators, a duplicate check asks
 * ServerMonitorView.containsServer whether another entry has the same values, and onValidate turns
 * each validation result into page completion. getConfig reads the widgets, so it works only after
 * createControl has built them.
 */
package com.zaltenex.ui.server.monitor;

import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidationAdapter;
import com.zaltenex.validator.ValidatorManager;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * ServerConfigPage is a wizard page for the server host, port and description.
 */
class ServerConfigPage extends WizardPage implements IValidationMessage
{
	/**
	 * The page name is the class's fully qualified name.
	 */
	static final String pageName = ServerConfigPage.class.getName();
	
	/**
	 * These fields are static, so a page opened for a new entry starts with whatever the previous
	 * page last held, not with fresh defaults.
	 */
	private static String savedHost = "localhost", savedDescription = "";
	private static int savedPort = 8080;
	
	private final ValidatorManager validators;
	private Text hostText, descriptionText;
	private Spinner portSpinner;
	/**
	 * A negative value means a new entry. It is handed to containsServer so the entry being edited
	 * is not counted as its own duplicate.
	 */
	private final int editIndex;

	
	/** -1 for new, 0.. for edit.
	 * 
	 * @param server    Server connection configuration to modify or {@code null} for new.
	 * @param editIndex Configuration index or negative for new.
	 */
	ServerConfigPage(MonitorConnection server, int editIndex)
	{
		super(pageName);
		
		this.editIndex = editIndex;
		setTitle((editIndex < 0) ? "New iiziServer" : "Configure iiziServer");
		String s = "Specify server host name/address and port.";
		setDescription(s);
		// The page stays incomplete until the first validation in createControl sets it.
		setPageComplete(false);

		this.validators = new ValidatorManager(this, s);
		
		// With a null server the saved values are kept, so a new entry is prefilled with the
		// previous input.
		if(server != null)
		{
			savedHost = server.host;
			savedPort = server.port;
			savedDescription = server.name;
		}
	}
	
	// Create the page content.
	public void createControl(Composite parent1)
	{
		// Create layout.
		Composite parent = new Composite(parent1, SWT.NONE);

		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		parent.setLayout(gl);
		
		Label name = new Label(parent, SWT.NONE);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		name.setText("&Host name or address:");
		
		hostText = new Text(parent,SWT.BORDER);
		hostText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		hostText.setText(savedHost);
		validators.newValidator(hostText, "Host name or address", true);

		name = new Label(parent, SWT.NONE);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		name.setText("&Port number:");
		
		portSpinner = new Spinner(parent, SWT.BORDER);
		portSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// The arguments are selection, minimum 1, maximum 65535, no decimal digits, step 1 and
		// page step 10.
		portSpinner.setValues(savedPort, 1, 65535, 0, 1, 10);
		validators.newValidator(portSpinner, "Port number (1-65535)", 1, 65535, 8080, 5);

		name = new Label(parent, SWT.NONE);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		name.setText("&Description:");
		
		descriptionText = new Text(parent, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descriptionText.setText(savedDescription);
		validators.newValidator(descriptionText, "Description", false);
		
		// Register completion state manager.
		setControl(parent);
		
		// The validate method copies the current widget values into the static fields before it
		// checks for duplicates. getMessage reports the flag from the last validate call, which is
		// false until validate first runs.
		validators.add(new ValidationAdapter()
		{
			boolean valid;
			
			public void reset()
			{
			}

			public boolean validate()
			{
				savedHost = hostText.getText();
				savedPort = portSpinner.getSelection();
				savedDescription = descriptionText.getText();
				
				valid = !ServerMonitorView.containsServer(savedHost, savedPort, savedDescription, editIndex);
				return valid;
			}

			public String getMessage()
			{
				return valid ? null : "IIZI Server Monitor already contains this configuration.";
			}

			public int getMessageType()
			{
				return IMessageProvider.WARNING;
			}
		});
		
		// The initial check uses the prefilled values. For example, "localhost", 8080 and "" pass
		// unless an entry with exactly those values already exists.
		setPageComplete(validators.validate());
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		
		// hostText is null until createControl has run.
		if(visible && hostText != null)
			hostText.setFocus();
	}

	public void onValidate(boolean valid)
	{
		setPageComplete(valid);
	}
	
	/**
	 * The saved fields are updated here as well, so the next page opened in this session starts
	 * with these values.
	 */
	MonitorConnection getConfig()
	{
		savedHost = hostText.getText();
		savedPort = portSpinner.getSelection();
		savedDescription = descriptionText.getText();
		
		return new MonitorConnection(savedHost, savedPort, savedDescription);
	}
}
