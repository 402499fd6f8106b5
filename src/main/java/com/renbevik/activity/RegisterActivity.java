/*
 * Drives a registration screen where the user enters mobile, auth code, password, invite code,
 * real name and gender, uploads two card images, ticks the contract box and submits. An image pick
 * goes through the system picker. onActivityResult resolves the picked file's path, and
 * uploadImage posts the file and stores the server's returned path in imgv_busicard_path or
 * imgv_idcard_path. Those two fields are shared state: validateSubmit refuses to submit while
 * either is empty, and choosing a new image first asks the server to remove the old one.
 * Requesting an auth code first has the server accept the number, then calls sendAuthcode.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.renbevik.service.HttpUtils;
import com.renbevik.util.DialogUtil;
import com.renbevik.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for all five buttons and its own selection listener for
 * the gender spinner.
 */
public class RegisterActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {	
	
	private EditText mobile ;
	private EditText authcode ;
	private EditText password ;
	private EditText invite_code ;
	private EditText real_name ;
	private Spinner genderSpinner ;
	
	private CheckBox checkBox_contract;
	
	/**
	 * Server-side path of the uploaded business card, "/upload/" plus the returned src; empty
	 * means nothing is uploaded, which blocks submission and makes removePhoto send no request.
	 */
	private String imgv_busicard_path = "";
	/**
	 * Same role as imgv_busicard_path, for the ID card image.
	 */
	private String imgv_idcard_path = "";
	
	private ImageView imgv_busicard ;
	private ImageView imgv_idcard ;

	private Button upload_busicard ;
	private Button upload_idcard ;
	
	private Button getAuthcode_btn ;
	private Button submit_btn ;
	private Button login_btn ;
	
	
    /**
     * Every button registers this activity, so the click handling happens in onClick by switching
     * on the view id.
     */
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);
        Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.scroll_view));
        mobile = (EditText) findViewById(R.id.mobile);
        authcode = (EditText) findViewById(R.id.authcode);
        password = (EditText) findViewById(R.id.password);
        invite_code = (EditText) findViewById(R.id.invite_code);
        real_name = (EditText) findViewById(R.id.real_name);
        checkBox_contract = (CheckBox) findViewById(R.id.checkBox_contract);
        genderSpinnerInit();
        
        
        imgv_busicard = (ImageView) findViewById(R.id.imgv_busicard);
        imgv_idcard = (ImageView) findViewById(R.id.imgv_idcard);
        

        upload_busicard = (Button) findViewById(R.id.upload_busicard);
        upload_busicard.setOnClickListener(this);
        upload_idcard = (Button) findViewById(R.id.upload_idcard);
        upload_idcard.setOnClickListener(this);
        getAuthcode_btn = (Button) findViewById(R.id.getAuthcode_btn);
        getAuthcode_btn.setOnClickListener(this);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        submit_btn.setOnClickListener(this);
        login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);

    }

  	// 绑定按钮响应方法
  	@Override  	
	public void onClick(View v) {
  		Intent intent;
		switch (v.getId()) {
		case R.id.getAuthcode_btn : validateAuthcode();break;
		case R.id.submit_btn: validateSubmit(); break;
		case R.id.login_btn : {
			// Create a new Intent to send implicitly
			intent = new Intent("com.renbevik.activity.ACTION_TOLOGIN");
			startActivity(intent);
			overridePendingTransition(R.anim.left_in,R.anim.right_out);
			break;
		}
  		case R.id.upload_busicard: {
  			// The old upload is removed and the field cleared before the picker opens, so if the
  			// pick is cancelled the field stays empty and submission is blocked until a new upload
  			// succeeds.
  			removePhoto(imgv_busicard_path);
  			imgv_busicard_path = "";
  			// The request code tells onActivityResult and uploadImage which card the picked image
  			// belongs to.
  			selectImage(IMAGE_CODE_BUSI);
			break;
		}
  		case R.id.upload_idcard: {
  			removePhoto(imgv_idcard_path);
  			imgv_idcard_path = "";
  			selectImage(IMAGE_CODE_ID);
			break;
		}
		}
  		
  	}
  	
    /**
     * Asks the server to delete a previously uploaded file. The reply is parsed but not examined,
     * and any network or parse failure is only logged.
     */
    private void removePhoto(String path){
    	if (!path.equals("")) {
			String url = "http://www.app-server.example/uploadC/removePics";
			Map<String, String> map = new HashMap<String, String>();
			map.put("src", path);
			try {

	        	new JSONObject(HttpUtils.postRequest(url,map));

			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Checks the rules in a fixed order and shows only the first failure: required text fields
     * (invite code may be empty), business card, ID card, then the contract box.
     */
    private void validateSubmit() {
        String sMobile = mobile.getText().toString();
        String sAuthcode =  authcode.getText().toString();
        String sPassword = password.getText().toString();
        String sInviteCode = invite_code.getText().toString();
        String sRealName = real_name.getText().toString();
         
        if ( sMobile.equals("")  || sAuthcode.equals("") ||  sPassword.equals("")  || sRealName.equals("")) {
        	DialogUtil.showDialog(this,R.string.submit_valid,false);
        } else if (imgv_busicard_path.equals("")) {
        	DialogUtil.showDialog(this,R.string.busicard_upload,false);
		} else if (imgv_idcard_path.equals("")) {
			DialogUtil.showDialog(this,R.string.idcard_upload,false);
		} else if (!checkBox_contract.isChecked()) {
			DialogUtil.showDialog(this,R.string.confirm_contract,false);
		}else {

    		// Text fields are URI-encoded, while gender (0 or 1) and the two stored image paths
    		// are appended as they are; the whole string travels as the single formData parameter.
    		String formStr = "mobile="+Uri.encode(sMobile)+"&real_name="+Uri.encode(sRealName)+"&gender="+gender+"&authcode="+Uri.encode(sAuthcode)
    				+"&firstpwd="+Uri.encode(sPassword)+"&invite_code="+Uri.encode(sInviteCode)
    				+"&business_card="+ imgv_busicard_path+"&id_card="+imgv_idcard_path ;
			String url = "http://www.app-server.example/signSubmit";
			Map<String, String> map = new HashMap<String, String>();
			map.put("formData", formStr);
			
			try {

	        	JSONObject jsonObj= new JSONObject(HttpUtils.postRequest(url,map));
	        	// msg "error" and "authError" get their own dialogs; any other msg value is
	        	// treated as success.
	        	if (jsonObj.get("msg").toString().equals("error")) {
					DialogUtil.showDialog(this,R.string.submit_error,false);
				}else if (jsonObj.get("msg").toString().equals("authError")) {
					DialogUtil.showDialog(this,R.string.authcode_error,false);
				}else {
					DialogUtil.showDialog(this,R.string.submit_alert,true);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				DialogUtil.showDialog(this,R.string.submit_fail,false);

			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showDialog(this,R.string.submit_fail,false);
			}
		}
	}
    
    
    /**
     * An empty number gives a toast and a number failing the pattern gives a dialog. Otherwise the
     * server must answer msg "ok" before sendAuthcode runs, and any other msg is shown to the user
     * verbatim.
     */
    private void validateAuthcode(){
    	String sMobile = mobile.getText().toString();
        if (sMobile.equals("")) {
        	Toast.makeText(this, R.string.mobile_empty_alert, Toast.LENGTH_SHORT).show();
		}else {
			// Accepts exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine digits. For
			// example 13912345678 matches, while 12912345678 and 1391234567 do not.
			String reg = "^(1(3|4|5|7|8))\\d{9}$";
            if(!Pattern.matches(reg, sMobile)){
            	DialogUtil.showDialog(this,R.string.mobile_error_alert,false);
            }else {
    			String url = "http://www.app-server.example/validateTelephone";
    			Map<String, String> map = new HashMap<String, String>();
    			map.put("mobile", sMobile);
    			
    			try {

    	        	JSONObject jsonObj= new JSONObject(HttpUtils.postRequest(url,map));
    	        	if (jsonObj.get("msg").toString().equals("ok")) {
    	        		sendAuthcode();
					}else {
						DialogUtil.showDialog(this,jsonObj.get("msg").toString(),false);						
					}
    				

    			} catch (JSONException e) {
    				e.printStackTrace();

    			} catch (Exception e) {
    				e.printStackTrace();
    			}
			}
		}
     
    }


	/**
	 * 1 when the spinner shows the gender_f text, otherwise 0; sent unchanged in the submit form.
	 */
	private int gender = 0 ;
	/**
	 * Items come from the genderArr resource, and selections are reported to onItemSelected.
	 */
	private void genderSpinnerInit() {  
	    	genderSpinner = (Spinner) findViewById(R.id.gender);  
	    	genderSpinner.setOnItemSelectedListener(this);  
	        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this, R.array.genderArr,
	                R.layout.gender_spiner_text_item);  
	        genderAdapter  
	                .setDropDownViewResource(R.layout.custom_spinner_dropdown_item);  
	        genderSpinner.setAdapter(genderAdapter);  

	}
	
	  /**
	   * Opens the system picker filtered to images; imgvId comes back as requestCode in
	   * onActivityResult.
	   */
	  private void selectImage(int imgvId) {
	        Intent getAlbum = new Intent(Intent.ACTION_PICK);
	        getAlbum.setType(IMAGE_TYPE);
	        startActivityForResult(getAlbum, imgvId);
	    }
	 
	  
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode== IMAGE_CODE_BUSI) {
	            if (data!=null) {
	                    Uri originalUri = data.getData();
	                    if (data != null) {
	                        try {
	                            //查询图片的文件路径
	                            String[] proj = { MediaStore.Images.Media.DATA };
	                            Cursor cursor = this.getContentResolver().query(originalUri, proj, null, null, null);
	                            // If the cursor has no row, the upload is skipped, but the cursor
	                            // is still closed.
	                            if (cursor.moveToFirst()) {
	                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	                                String src_path = cursor.getString(column_index);
	                                Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), originalUri); 
	                                uploadImage(requestCode, src_path, bm);
	                            }
	                            cursor.close();
	                         
	                        } catch (Exception e) {
	                        	e.printStackTrace();
	                        }
	                    }  	
	  
	            }
	            
	        }else if (requestCode == IMAGE_CODE_ID) {
	        	if (data!=null) {
	                Uri originalUri = data.getData();

	                if (data != null) {
	                    try {
	                        //查询图片的文件路径
	                        String[] proj = { MediaStore.Images.Media.DATA };
	                        Cursor cursor = this.getContentResolver().query(originalUri, proj, null, null, null);
	                        if (cursor.moveToFirst()) {
	                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	                            String src_path = cursor.getString(column_index);
	                            Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), originalUri); 
	                            uploadImage(requestCode, src_path, bm);
	                        }
	                        cursor.close();
	                     
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
	                }    

	            }
		}
  }
	  
	 /**
	  * Takes available() from a fresh stream as the file size and rejects anything over
	  * 2*1024*1024 = 2097152 bytes with a dialog. Otherwise it uploads the file and reads the JSON
	  * reply. error 0 sets the preview and the matching path field, and any other value shows the
	  * server's message. An exception shows server_exception and leaves the path field unchanged.
	  */
	 private void uploadImage(int requestCode,String path,Bitmap bm) {
		 String url_receiver = "http://www.app-server.example/uploadC";
		//上传文件  
		 File file = new File(path);
		 try {
			FileInputStream fis = new FileInputStream(file); 
			int size = fis.available();
			fis.close();
			if (size > 2*1024*1024) {
				DialogUtil.showDialog(RegisterActivity.this,R.string.upload_oversize,false);
			}else {
				 String result = HttpUtils.uploadFile(file, url_receiver);
				 JSONObject json = new JSONObject(result);
				 if (Integer.valueOf(json.get("error").toString()) == 0) {
					 if (requestCode == IMAGE_CODE_BUSI) {
						 imgv_busicard.setImageBitmap(bm);
						 // This stored path is what validateSubmit sends and what removePhoto
						 // later deletes.
						 imgv_busicard_path = "/upload/"+json.get("src").toString();
					}else if (requestCode == IMAGE_CODE_ID) {
						 imgv_idcard.setImageBitmap(bm);
						 imgv_idcard_path = "/upload/"+json.get("src").toString();
					}
					 
					 
				}else {
					DialogUtil.showDialog(RegisterActivity.this,json.get("message").toString(),false);
				}
				 
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showDialog(RegisterActivity.this,R.string.server_exception,false);
		}

	    	   
	}


	/**
	 * Request codes for the two pickers; they must differ because onActivityResult and uploadImage
	 * branch on them.
	 */
	private final int IMAGE_CODE_BUSI = 0; 
	private final int IMAGE_CODE_ID = 1; 
	private final  String IMAGE_TYPE = "image/*";
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Compares the shown item text with the gender_f string, so only that entry gives 1 and
		// every other entry gives 0.
		if (parent.getId() == R.id.gender) {
			String str = genderSpinner.getItemAtPosition(position).toString();
			if (str.equals(getResources().getText(R.string.gender_f))) {
				gender = 1 ;
			}else {
				gender = 0 ;
			}
		}
	

	}


	/**
	 * Nothing selected leaves gender at its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Reads the mobile field again and posts it with type "1". Called only after the server
	 * accepted the number. The reply's msg is shown as a toast, and failures are only logged.
	 */
	private void sendAuthcode() {
		
		String url = "http://www.app-server.example/authCode/getAuthcode";
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile.getText().toString());
		map.put("type", "1");
		
		
		try {

        	JSONObject jsonObj= new JSONObject(HttpUtils.postRequest(url,map));

			Toast.makeText(this, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT).show();

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
