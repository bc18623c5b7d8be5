package kr.co.dratavik.app.common.model;

import org.json.JSONObject;

/**
 * 계정의 유저정보를 담는 싱글턴
 */
public class UserAccount extends User {

	///#1. 싱글턴 모듈을 위한 작업
    
    private UserAccount(){}
    /**
     * The instance is created on the first getInstance call and kept for the life of the process.
     */
    private static UserAccount instance;

    public static UserAccount getInstance()
    {
        if (UserAccount.instance == null)
            UserAccount.instance = new UserAccount();
            
        return UserAccount.instance;
    }
	
	///#2. 멤버 변수
	public int chocoCount; // 초코 개수
    public String nickname;



	///#3.Override
	@Override
	public void reset()
	{
		super.reset();
		
		chocoCount = 0;
		nickname = "";
	}
	
	@Override
	public void fromJson(JSONObject jsonObj)
	{
		super.fromJson(jsonObj);

		// chocoCount의 처리
		this.chocoCount = jsonObj.optInt("choco", this.chocoCount);
	}
}
