/*
 * Lets the user pick an image from the device gallery, uploads it as a multipart request and
 * returns the server's reply to the caller. onCreate opens a chooser for a gallery pick.
 * onActivityResult checks the outcome, then an AsyncTask resolves the picked URI to a file path,
 * sends the file with an "appUpload" action and stores the response. A progress dialog with a
 * cancel button is shown during the upload. A reply that is not "error" and has at least ten
 * characters is returned under "imageName" with RESULT_OK; every other outcome ends the activity
 * without setting a result.
 */
package kr.co.dratavik.app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import app.utils.CommonUtils;
import app.utils.FilePathUtils;

import java.io.FileInputStream;

import kr.co.dratavik.app.R;

import network.HttpRequest;

public class UploaderActivity extends Activity
{
    // 필요한 멤버변수 선언
    // .안드로이드
    Context context = this;
 // .파라미터 관련
    String uploadUrl = "https://app.service.example/";
    // .변수
    int requestCode = 1;
    /**
     * Set on the background thread to the resolved path of the picked image.
     */
    String filePath = "";
    // .위젯
    ProgressDialog progressDialog;
    
    //Activity Life cycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //타이틀 바 숨기기
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        CommonUtils.emptyActivityHook(this);
        
        setContentView(R.layout.activity_uploader);

        // 이미지 선택 창을 엽니다.
        Intent chooseFile;
        Intent intent;
        // ACTION_PICK on the external images collection returns a content URI in the result data,
        // which FilePathUtils later turns into a file path.
        chooseFile = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent = Intent.createChooser(chooseFile, "File Chooser");
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data)
    {
        try
        {
            if (resultCode == RESULT_OK)
            {
                // Compared against the field explicitly, because the parameter of the same name
                // shadows it.
                if (requestCode == this.requestCode)
                {
                    // 파일 업로드를 비동기 처리합니다.
                    new AsyncTask<Void, Void, Void>()
                    {
                        // Written in doInBackground and read in onPostExecute, which AsyncTask
                        // runs after the background work finishes. It stays null if any step of
                        // the upload throws.
                        String uploadedName = null;

                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            // a. 파일을 업로드합니다.
                            try
                            {
                             // 파일 경로 조회
                                filePath = FilePathUtils.getPath(context,
                                        data.getData());
                                // The file name is the last path segment; for example,
                                // "/storage/DCIM/a.jpg" gives "a.jpg", which is sent in the file
                                // part's key after "uploadedfile,".
                                String[] paths = filePath.split("/");
                                String fileName = paths[paths.length - 1];
                                FileInputStream stream = new FileInputStream(
                                        filePath);
                                HttpRequest request = new HttpRequest(context);
                                request.setUrl(uploadUrl);
                                request.setMultipart(true);
                                request.addParam("action", "appUpload");
                                request.addFile("uploadedfile," + fileName, stream);
                                request.execute();
                                // The response body is taken as the uploaded image name.
                                uploadedName = request.getResponse();
                            }
                            catch (Exception e)
                            {
                                /*NOP*/
                            }
                            return null;
                        }
                        
                        /**
                         * 업로드가 완료된 후 처리한다.
                         */
                        @Override
                        protected void onPostExecute(Void result)
                        {
                            // Null means the path lookup, the file open or the request threw
                            // before a response was read.
                            if (uploadedName == null)
                            {
                                progressDialog.dismiss();
                                Toast.makeText(
                                        context,
                                        "\ub3d9\uae30\ud654\ub41c \uc0ac\uc9c4\uc740 \uc5c5\ub85c\ub4dc \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4",
                                        Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                super.onPostExecute(result);
                                // A reply equal to "error" or shorter than ten characters counts
                                // as a failure; for example, a 9-character reply closes the screen
                                // with no result.
                                if ( !uploadedName.equals("error") && uploadedName.length() >= 10)
                                {
                                    progressDialog.dismiss();
                                   
                                    //업로드된 이미지 이름을 호출한 화면에 돌려줍니다.
                                    Intent intent = new Intent();
                                    intent.putExtra("imageName", uploadedName);
                                    setResult(RESULT_OK, intent);
                                }
                               
                                else
                                {
                                    progressDialog.dismiss();
                                }
                            }
                            // Runs after every branch, so the activity closes once the upload
                            // attempt is over.
                            finish();
                        }
                        
                        /**
                         * 업로드를 시작하기 직전에 수행한다.
                         */
                        @Override
                        protected void onPreExecute()
                        {
                            // onPreExecute runs on the main thread before doInBackground, so the
                            // dialog exists by the time onPostExecute dismisses it.
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("Loading..");
                            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "\ucde8\uc18c", new DialogInterface.OnClickListener() 
                            {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Cancel finishes the activity and does not call cancel on the
                                    // task.
                                    finish();
                                }
                            });
                            progressDialog.show();
                            super.onPreExecute();
                        }
                        
                    }.execute(null, null, null);
                }
                else
                    this.finish();
            }
            else this.finish();
        } 
        catch (Exception e)
        {
            // Any exception while starting the task only closes the screen, with no result set.
            this.finish();
        }
        
        return;
    }
    
   
}
