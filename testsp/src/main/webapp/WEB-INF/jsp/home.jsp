<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Test SP</title></head>
<body>
<p>Logged in as: ${sessionScope.person_key}</p>
<p>User status: ${sessionScope.USER_STATUS}</p>
<p>Licence info: ${sessionScope.LICENSE_INFO}</p>
<p>OAuth consent granted: ${consent}</p>
<form action="home.shtml">
  <input type="hidden" name="action" value="consent"/>
  VO (optional): <input name="vo"/>
  <input type="submit" value="Give OAuth consent"/>
</form>
<p><a href="home.shtml?action=revoke">Revoke OAuth consent</a></p>
</body>
</html>
