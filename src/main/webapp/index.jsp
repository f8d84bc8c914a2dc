<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="zds" uri="urn:com.cj.audio" %>
<!DOCTYPE html>
<html>
<body>
<p><zds:audio url="${param.url}">${param.text}</zds:audio></p>
<p><zds:audio url="beep.wav"/></p>
</body>
</html>
