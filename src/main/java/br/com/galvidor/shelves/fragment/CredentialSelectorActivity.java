/*
 * Activity that lets a user whose login carries several credentials choose one and returns it to
 * the caller. onCreate reads the credential list from the launching intent and groups it by group
 * name. With a single group it lists that group's credentials straight away; otherwise it first
 * lists the groups and, on a pick, switches the same ListView to that group's credentials. Picking
 * a credential stores its value and cookie in ShelfSpec, saves its type to shared preferences and
 * finishes with PROFILE_SELECTED and the credential attached, which the static helpers decode for
 * the caller. Cancel and back finish with PROFILE_NOT_SELECTED.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.renderer.integrator.Annotation;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.xml.Credential;
import br.com.galvidor.shelves.xml.ParcelableCredentialList;

import java.util.ArrayList;
import java.util.List;

public class CredentialSelectorActivity extends FragmentActivity {
	/**
	 * The caller must put a ParcelableCredentialList under this key; onCreate reads the list from
	 * it unconditionally.
	 */
	public static final String PROFILE_LIST_KEY = "profile_list_key";
	private static final String SELECTED_PROFILE = "selected_profile_key";

	/**
	 * 0 equals Activity.RESULT_CANCELED, the code the framework also reports when the activity
	 * ends without setResult, so the caller sees both cases the same way.
	 */
	public static final int PROFILE_NOT_SELECTED = 0;
	public static final int PROFILE_SELECTED = 1;
	private ListView list;

	private LinearLayout container;

	private TextView acessos;
	private TextView message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credential_selector_activity);
		this.container = (LinearLayout) findViewById(R.id.container);
		this.acessos = (TextView) findViewById(R.id.title);
		this.message = (TextView) findViewById(R.id.message);
		this.list = (ListView) findViewById(R.id.options);
		container.setBackgroundColor(Color.parseColor(getString(R.string.credentialBackground)));
		final ParcelableCredentialList credList = (ParcelableCredentialList) this.getIntent().getParcelableExtra(PROFILE_LIST_KEY);
		List<Credential> levels = credList.list();

		List<CredentialGroup> groups = group(levels);
		// A single group, even one holding just one credential, skips the group step. Zero groups
		// fall to the else branch and show an empty group list.
		if(groups.size() == 1){
			displayGroup();
			final CredentialAdapter adapter = new CredentialAdapter(groups.get(0));
			this.list.setOnItemClickListener(adapter);
			this.list.setAdapter(adapter);
		}else{
			acessos.setText("Opções de escola");
			message.setText("Este login possui diferentes escolas associadas. Selecione aquela que deseja utilizar:");
			final GroupAdapter adapter = new GroupAdapter(groups);
			this.list.setOnItemClickListener(adapter);
			this.list.setAdapter(adapter);
		}

		final Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				setResult(PROFILE_NOT_SELECTED);
				finish();
			} 
		});
	}

	private void displayGroup(){
		acessos.setText("Acessos");
		message.setText("Esta conta possui mais de um tipo de acesso, qual deseja utilizar?");
	}

	/**
	 * Replaces both the adapter and the click listener, so later taps go to CredentialAdapter.
	 * Back still finishes the activity rather than returning to the group list.
	 */
	private void groupSelected(final CredentialGroup item) {
		displayGroup();
		final CredentialAdapter adapter=  new CredentialAdapter(item);
		this.list.setOnItemClickListener(adapter);
		this.list.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		setResult(PROFILE_NOT_SELECTED);
		super.onBackPressed();
	}

	/**
	 * Valid only for the PROFILE_SELECTED result, since the cancel paths set no data intent.
	 */
	public static Credential selectedCredential(final Intent data) {
		return data.getExtras().getParcelable(SELECTED_PROFILE);
	}

	/**
	 * The profile that the chosen credential's type names; a coordinator has a teacher's, as on the
	 * annotations' board. Another type gives NONE.
	 */
	public static Annotation.Type selectedProfile(final Intent data) {
		final String type = selectedCredential(data).type();
		final String profileName = "coordinator".equals(type) ? "teacher" : type;
		for (Annotation.Type profile : Annotation.Type.values()) {
			if (profile.type().equals(profileName)) {
				return profile;
			}
		}
		return Annotation.Type.NONE;
	}
	
	/**
	 * Reuses convertView when the list offers one. The cast holds because both adapters create
	 * their rows only through this method, so recycled views are always TextViews.
	 */
	private TextView defaultOptionItem(View convertView){
		TextView optionItem = (TextView) (convertView == null ? new TextView(this) : convertView);
		final AbsListView.LayoutParams tvParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		optionItem.setLayoutParams(tvParams);
		optionItem.setBackgroundResource(R.drawable.btn_white);
		optionItem.setTextColor(Color.BLACK);
		optionItem.setTextSize(15);
		return optionItem;
	}
	
	/**
	 * Keeps groups in first-seen order using a linear scan. Credentials in groups A, B and A give
	 * [A with two, B with one].
	 */
	private List<CredentialGroup> group(final List<Credential> creds){
		final List<CredentialGroup> result = new ArrayList<CredentialGroup>();
		
		for(final Credential cred : creds){
			CredentialGroup thisGroup = null;
			for(final CredentialGroup group : result){
				if(group.name.equals(cred.group())){
					thisGroup = group;
					break;
				}
			}
			
			if(thisGroup == null){
				thisGroup = new CredentialGroup(cred.group());
				result.add(thisGroup);
			}
			
			thisGroup.credentials.add(cred);
		}
		
		return result;
	}

	private final static class CredentialGroup{
		List<Credential> credentials = new ArrayList<Credential>();
		final String name;
		public CredentialGroup(String name){
			this.name = name;
		}
	}

	private final class CredentialAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		private final List<Credential> data = new ArrayList<Credential>();
		
		/**
		 * Copies the group's list, so the adapter's rows don't follow later changes to the group.
		 */
		public CredentialAdapter(CredentialGroup credentialGroup){
			data.addAll(credentialGroup.credentials);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Credential getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Maps the credential type to its label. Types other than the four listed are left with
			// an empty label.
			TextView currentBtn = defaultOptionItem(convertView);
			currentBtn.setText("");
			Credential it = getItem(position);
			if(it.type().equals("teacher"))
				currentBtn.setText("Professor");
			if(it.type().toString().equals("author"))
				currentBtn.setText("Autor");
			if(it.type().toString().equals("coordinator"))
				currentBtn.setText("Coordenador");
			if(it.type().toString().equals("student"))
				currentBtn.setText("Estudante");
			return currentBtn;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Credential it = getItem(position);
			// Writes into the shared ShelfSpec instance before finishing, so the chosen credential
			// is in place before the caller reads the result.
			ShelfSpec.get().credentials = it.value();
			ShelfSpec.get().cookie = it.cookie();
			//SharedPreferences Serve para salvar informaçoes basicas de usuario logado
			SharedPreferences prefs = ShelfApplication.appContext().getSharedPreferences("_prefs", Context.MODE_PRIVATE);
			final String prof = it.type();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("logged_user_type", prof);
			// commit writes synchronously, so the type is saved before finish runs.
			edit.commit();
			
			final Intent data = new Intent();
			// The credential travels as a Parcelable; selectedCredential reads it back under the
			// same key.
			data.putExtra(SELECTED_PROFILE, it);
			CredentialSelectorActivity.this.setResult(PROFILE_SELECTED, data);
			finish();
		}

	}
	
	private final class GroupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		private final List<CredentialGroup> data = new ArrayList<CredentialGroup>();

		public GroupAdapter(final List<CredentialGroup> groups){
			data.addAll(groups);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public CredentialGroup getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView currentBtn = defaultOptionItem(convertView);
			CredentialGroup it = getItem(position);
			currentBtn.setText(it.name);
			return currentBtn;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Moves to the second step inside the same activity instead of starting a new one.
			groupSelected(getItem(position));
		}

	}
}
